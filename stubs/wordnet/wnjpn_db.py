#!/usr/bin/env python3
"""Stands in for the NICT Japanese WordNet database wnjpn-0.9.db that ws4j (jawjaw) reads from the
classpath: builds its five tables (word, sense, synset, synset_def, synlink) from the English
WordNet 3.0 dict files of Debian's wordnet-base (and index.sense of wordnet-sense-index).
Usage: wnjpn_db.py DICT_DIR OUT_FILE"""
import os, sqlite3, sys

src, out = sys.argv[1], sys.argv[2]
LINKS = {"@": "hype", "@i": "inst", "~": "hypo", "~i": "hasi", "#m": "hmem", "#s": "hsub", "#p": "hprt",
	"%m": "mmem", "%s": "msub", "%p": "mprt", "&": "sim", "^": "also", "=": "attr", "*": "enta", ">": "caus",
	"!": "ants", ";c": "dmnc", ";u": "dmnu", ";r": "dmnr", "-c": "dmtc", "-u": "dmtu", "-r": "dmtr"}
POS = {"noun": "n", "verb": "v", "adj": "a", "adv": "r"}
sid = lambda off, pos: "%08d-%s" % (int(off), "a" if pos == "s" else pos)

def lines(name):
	with open(os.path.join(src, name), encoding="latin-1") as f:
		return [l for l in f if not l.startswith("  ")]

freq = {}
if os.path.exists(os.path.join(src, "index.sense")):
	for l in lines("index.sense"):
		key, off, _, cnt = l.split()
		lemma, rest = key.split("%")
		freq[lemma, "nvar"["1234".index(rest[0])] if rest[0] != "5" else "a", off] = int(cnt)

tmp = out + ".tmp"
if os.path.exists(tmp):
	os.remove(tmp)
db = sqlite3.connect(tmp)
db.executescript("""create table word (wordid integer primary key, lang text, lemma text, pron text, pos text);
create table sense (synset text, wordid integer, lang text, rank integer, lexid integer, freq integer, src text);
create table synset (synset text, pos text, name text, src text);
create table synset_def (synset text, lang text, def text, sid integer);
create table synlink (synset1 text, synset2 text, link text, src text);""")
lexid, words, senses, synsets, defs, links = {}, [], [], [], [], set()
for name, pos in POS.items():
	for l in lines("data." + name):
		head, gloss = l.split(" | ", 1) if " | " in l else (l, "")
		f = head.split()
		off, n = f[0], int(f[3], 16)
		forms = [f[4 + 2 * i].split("(")[0] for i in range(n)]
		for i, w in enumerate(forms):
			lexid[w.lower(), pos, off] = int(f[5 + 2 * i], 16)
		synsets.append((sid(off, pos), pos, forms[0], "eng-30"))
		defs.append((sid(off, pos), "eng", gloss.strip(), 0))
		p = 4 + 2 * n
		for i in range(int(f[p])):
			sym, off2, pos2 = f[p + 1 + 4 * i: p + 4 + 4 * i]
			if sym in LINKS:
				links.add((sid(off, pos), sid(off2, pos2), LINKS[sym], "eng-30"))
	for l in lines("index." + name):
		f = l.split()
		words.append((len(words) + 1, "eng", f[0], None, pos))
		offs = f[-int(f[2]):]
		for rank, off in enumerate(offs, 1):
			senses.append((sid(off, pos), len(words), "eng", rank, lexid.get((f[0], pos, off), 0),
				freq.get((f[0], pos, off), 0), "eng-30"))
for table, rows in (("word", words), ("sense", senses), ("synset", synsets), ("synset_def", defs), ("synlink", sorted(links))):
	db.executemany("insert into %s values (%s)" % (table, ",".join("?" * len(rows[0]))), rows)
# the indexes jawjaw creates when it opens the database, so that it can open it in place
db.executescript("""create index word_wordid_idx on word (wordid); create index word_lemma_idx on word (lemma,pos);
create index sense_synset_idx on sense (synset); create index sense_wordid_idx on sense (wordid);
create index synset_id_idx on synset (synset); create index synset_name_idx on synset (name);
create index synset_def_id_idx on synset_def (synset); create index synlink_idx on synlink (synset1,link);""")
db.commit()
db.close()
os.replace(tmp, out)
print("%s: %d words, %d senses, %d synsets, %d links" % (out, len(words), len(senses), len(synsets), len(links)))
