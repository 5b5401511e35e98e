#!/usr/bin/env bash
# Sets up WordNet for the WordNet operators: Debian's WordNet 3.0 dict (/usr/share/wordnet), the
# dict paths fixed in the code (parameter defaults, Test.main) pointed at it, and the SQLite
# database that ws4j reads from the classpath, built into target/classes unless it is there.
set -euo pipefail
cd "$(dirname "$0")/../.."

need=()
[ -e /usr/share/wordnet/data.noun ] || need+=(wordnet-base)
[ -e /usr/share/wordnet/index.sense ] || need+=(wordnet-sense-index)
command -v python3 >/dev/null 2>&1 || need+=(python3)
if [ ${#need[@]} -gt 0 ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q "${need[@]}"
fi

for home in /home/jdoe /home/user; do
	mkdir -p "$home/Downloads/WordNet-2.1"
	[ -e "$home/Downloads/WordNet-2.1/dict" ] || ln -s /usr/share/wordnet "$home/Downloads/WordNet-2.1/dict"
done

mkdir -p target/classes
[ -e target/classes/wnjpn-0.9.db ] || python3 stubs/wordnet/wnjpn_db.py /usr/share/wordnet target/classes/wnjpn-0.9.db
