/*
 * Runs the Stanford lexicalized parser on German text from the command line: main calls test,
 * which loads the German PCFG model and parses a word list and a text. It prints the tagged
 * yields, then splits the text into sentences with DocumentPreprocessor and prints the
 * constituents of each sentence. traverse is a separate recursive helper that gathers the words of
 * subtrees that contain a given word.
 */
package com.solrevex.kobra.filter;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.Sentence;
import edu.stanford.nlp.ling.Word;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.trees.Tree;
import edu.stanford.nlp.trees.international.tuebadz.TueBaDZLanguagePack;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Test of the lexicalized parser on German text.
 */
public class SyntaxFilter {

	public SyntaxFilter() {
	}

	/**
	 * Stops at the first node on each path that both contains word and has level below maxLevel,
	 * and adds that node's whole yield. Otherwise it recurses into every child with level one
	 * lower. Example: with level 3 and maxLevel 2, nodes at depth 0 and 1 cannot qualify, so the
	 * first containing node that can add its yield is at depth two, where level is 1.
	 */
	public void traverse(Tree tr, String word, ArrayList<Word> words, int level, int maxLevel) {
		if (tr.yieldWords().contains(new Word(word)) && (level < maxLevel)) {
			words.addAll(tr.yieldWords());
			System.out.println(tr.yieldWords() + " " + level);
		} else {
			for (int i = 0; i < tr.numChildren(); i++) {
				traverse(tr.getChild(i), word, words, level - 1, maxLevel);
			}
		}
	}

	public void test() {
		// The -maxLength option caps the sentence length, in tokens, that the parser accepts.
		LexicalizedParser lp =
				LexicalizedParser.loadModel(
						"edu/stanford/nlp/models/lexparser/germanPCFG.ser.gz",
						"-maxLength", "200");
		TueBaDZLanguagePack lt = new TueBaDZLanguagePack();

		String text =
				"1862 dirigierte er die Philharmonischen Konzerte und die Singakademie in Hamburg , \u00c3\u00bcbernahm 1874 die Direktion des Sternschen Gesangvereins in Berlin und war dann in Frankfurt am Main Leiter einer eigenen Gesangschule . Aber wieso weiss keiner.";
		text =
				"Dennoch frage ich Dich: Was ist wirklich, die GOtt\u00c3\u00a4hnlichkeit des Menschen oder die Menschen\u00c3\u00a4hnlichkeit GOttes?    Da verdunkelte sich Seine Stirn, und das Licht in der H\u00c3\u00b6he verdunkelte sich, und die Engelchen mit ihren rosa K\u00c3\u00b6pfchen und ihren durchsichtig schimmernden Fl\u00c3\u00bcgelchen schwirrten erregt um die Leiter herum, ganz so, als ob diese in B\u00c3\u00a4lde zusammenst\u00c3\u00bcrzen m\u00c3\u00bc\u00c3\u0178te, und auch ich f\u00c3\u00bcrchtete mich ob meiner Frage.   Die Stimme GOttes aber erhob sich und klang ver\u00c3\u00a4ndert, fast ein wenig kreischend, und sprach: Ob so oder so, was ist es dir, der du weniger bist als der Staub, aus dem Ich den Menschen geschaffen?";
		String[] sent = { "Das", "ist", "kein", "einfacher", "Satz", "." };
		System.out.println(text);
		Tree parse = lp.apply(Sentence.toWordList(sent));
		// Parsing a String tokenizes it and treats the whole text as one sentence.
		parse = lp.parse(text);
		System.out.println(parse.taggedYield());
		System.out.println(parse.taggedLabeledYield());
		System.out.println("Sentences");
		// Plain mode reads untagged text and splits it into sentences, each a token list that the
		// loop parses separately.
		DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text), DocumentPreprocessor.DocType.Plain);
		for (Iterator<List<HasWord>> it = dp.iterator(); it.hasNext();) {
			List<HasWord> n = it.next();
			System.out.println(n);
			parse = lp.parse(n);
			System.out.println(parse.constituents());
		}
	}

	public static void main(String[] args) {
		SyntaxFilter sf = new SyntaxFilter();
		sf.test();
	}

}
