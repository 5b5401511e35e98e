#!/usr/bin/env bash
# Takes the German Stanford tagger and parser models (CoreNLP 3.5.2) out of the models-german jar
# that Maven serves, into models/ (users point the operators' `model` parameters there; the folder
# is also a class path entry for SyntaxFilter), and copies them to the fixed paths the code falls
# back on. Does nothing that is already done.
set -euo pipefail
cd "$(dirname "$0")/.."

TAGGER=edu/stanford/nlp/models/pos-tagger/german/german-fast.tagger
PARSER=edu/stanford/nlp/models/lexparser/germanPCFG.ser.gz

if [ ! -f "models/$TAGGER" ] || [ ! -f "models/$PARSER" ]; then
	repo="${MAVEN_REPO:-$HOME/.m2/repository}"
	jar="$repo/edu/stanford/nlp/stanford-corenlp/3.5.2/stanford-corenlp-3.5.2-models-german.jar"
	if [ ! -f "$jar" ]; then
		mvn -B -q dependency:get -Dartifact=edu.stanford.nlp:stanford-corenlp:3.5.2:jar:models-german \
			-Dtransitive=false -Dmaven.repo.local="$repo"
	fi
	mkdir -p models
	(cd models && jar xf "$jar" "$TAGGER" "$PARSER")
fi
cp -f "models/$TAGGER" models/german-fast.tagger
cp -f "models/$PARSER" models/germanPCFG.ser.gz

# the fixed model paths and fallbacks the code names
for dir in /home/jdoe/work/Libraries/stanford-postagger-full-2014-01-04/models \
		/home/jdoe/Downloads/stanford-postagger-full-2014-10-31/models \
		/home/someuser/Downloads/stanford-postagger-full-2014-01-04/models \
		/home/user/Downloads/stanford-postagger-full-2014-01-04/models; do
	mkdir -p "$dir"
	cp -f models/german-fast.tagger "$dir/"
done
for dir in /home/user/Downloads/stanford-parser-full-2014-01-04 \
		/home/exampleuser/Downloads/stanford-parser-full-2014-10-31 \
		/home/exampleuser/Downloads/stanford-parser-full-2014-01-04; do
	mkdir -p "$dir/$(dirname "$PARSER")"
	cp -f models/germanPCFG.ser.gz "$dir/$PARSER"
done
