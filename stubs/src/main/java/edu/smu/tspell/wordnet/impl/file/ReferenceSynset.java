/*
 * Stand-in for JAWS's impl.file.ReferenceSynset and its noun and verb forms (not served): a synset
 * of the file database, read through edu.mit:jwi.
 */
package edu.smu.tspell.wordnet.impl.file;

import java.util.ArrayList;
import java.util.List;

import edu.mit.jwi.IDictionary;
import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.ISynsetID;
import edu.mit.jwi.item.IWord;
import edu.mit.jwi.item.POS;
import edu.mit.jwi.item.Pointer;
import edu.smu.tspell.wordnet.NounSynset;
import edu.smu.tspell.wordnet.Synset;
import edu.smu.tspell.wordnet.SynsetType;
import edu.smu.tspell.wordnet.VerbSynset;

public class ReferenceSynset implements Synset {

	public SenseKey[] senseKeys;

	final ISynset synset;

	final IDictionary dict;

	ReferenceSynset(ISynset synset, IDictionary dict) {
		this.synset = synset;
		this.dict = dict;
		List<IWord> words = synset.getWords();
		senseKeys = new SenseKey[words.size()];
		for (int i = 0; i < senseKeys.length; i++)
			senseKeys[i] = new SenseKey(words.get(i).getSenseKey());
	}

	public static ReferenceSynset of(ISynset synset, IDictionary dict) {
		if (synset.getPOS() == POS.NOUN)
			return new Noun(synset, dict);
		if (synset.getPOS() == POS.VERB)
			return new Verb(synset, dict);
		// Adjective and adverb synsets come back here as a plain ReferenceSynset, unlike JAWS,
		// whose file database gives them as AdjectiveSynset and AdverbSynset, so a cast to those
		// types fails in this stub.
		return new ReferenceSynset(synset, dict);
	}

	// JWI's gloss is the definition and the quoted examples, joined by "; "
	private int examplesStart() {
		return synset.getGloss().indexOf("; \"");
	}

	public String getDefinition() {
		int i = examplesStart();
		return i < 0 ? synset.getGloss() : synset.getGloss().substring(0, i);
	}

	public String[] getUsageExamples() {
		int i = examplesStart();
		return i < 0 ? new String[0] : synset.getGloss().substring(i + 2).split("; (?=\")");
	}

	public String[] getWordForms() {
		List<IWord> words = synset.getWords();
		String[] forms = new String[words.size()];
		for (int i = 0; i < forms.length; i++)
			forms[i] = words.get(i).getLemma().replace('_', ' ');
		return forms;
	}

	public SynsetType getType() {
		return SynsetType.forCode(synset.getType());
	}

	public int getLexicalFileNumber() {
		return synset.getLexicalFile().getNumber();
	}

	List<ReferenceSynset> related(Pointer pointer) {
		List<ReferenceSynset> result = new ArrayList<ReferenceSynset>();
		for (ISynsetID id : synset.getRelatedSynsets(pointer))
			result.add(of(dict.getSynset(id), dict));
		return result;
	}

	static class Noun extends ReferenceSynset implements NounSynset {

		Noun(ISynset synset, IDictionary dict) {
			super(synset, dict);
		}

		public NounSynset[] getHyponyms() {
			return related(Pointer.HYPONYM).toArray(new NounSynset[0]);
		}

		public NounSynset[] getHypernyms() {
			return related(Pointer.HYPERNYM).toArray(new NounSynset[0]);
		}
	}

	static class Verb extends ReferenceSynset implements VerbSynset {

		Verb(ISynset synset, IDictionary dict) {
			super(synset, dict);
		}

		public VerbSynset[] getHypernyms() {
			return related(Pointer.HYPERNYM).toArray(new VerbSynset[0]);
		}

		// WordNet stores a verb's troponyms under the hyponym pointer
		public VerbSynset[] getTroponyms() {
			return related(Pointer.HYPONYM).toArray(new VerbSynset[0]);
		}
	}
}
