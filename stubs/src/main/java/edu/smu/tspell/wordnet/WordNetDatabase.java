/*
 * Stand-in for JAWS's WordNetDatabase (edu.smu.tspell.wordnet, not served): the file database,
 * handing on to edu.mit:jwi. It opens the dict folder that the system property
 * wordnet.database.dir names at the first lookup, and again when the property changes.
 */
package edu.smu.tspell.wordnet;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import edu.mit.jwi.IDictionary;
import edu.mit.jwi.item.IIndexWord;
import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.IWordID;
import edu.mit.jwi.morph.WordnetStemmer;
import edu.smu.tspell.wordnet.impl.file.ReferenceSynset;

public class WordNetDatabase {

	private static final WordNetDatabase FILE_INSTANCE = new WordNetDatabase();

	private String dir;

	private IDictionary dict;

	public static WordNetDatabase getFileInstance() {
		return FILE_INSTANCE;
	}

	private synchronized IDictionary dictionary() {
		String d = System.getProperty("wordnet.database.dir");
		if (d == null)
			throw new IllegalStateException("the system property wordnet.database.dir is not set");
		if (dict == null || !d.equals(dir)) {
			if (dict != null)
				dict.close();
			dict = new edu.mit.jwi.Dictionary(new File(d));
			dir = d;
			try {
				dict.open();
			} catch (IOException e) {
				dict = null;
				throw new UncheckedIOException("cannot open the WordNet dictionary " + d, e);
			}
		}
		return dict;
	}

	public Synset[] getSynsets(String word) {
		List<Synset> result = new ArrayList<Synset>();
		for (SynsetType type : new SynsetType[] { SynsetType.NOUN, SynsetType.VERB, SynsetType.ADJECTIVE, SynsetType.ADVERB })
			for (Synset s : getSynsets(word, type))
				result.add(s);
		return result.toArray(new Synset[0]);
	}

	public Synset[] getSynsets(String word, SynsetType type) {
		return getSynsets(word, type, true);
	}

	/** The synsets of the word, and with useMorphology of its base forms too, in sense order. */
	public Synset[] getSynsets(String word, SynsetType type, boolean useMorphology) {
		IDictionary d = dictionary();
		Set<String> lemmas = new LinkedHashSet<String>();
		if (word.trim().length() > 0) {
			lemmas.add(word);
			if (useMorphology)
				lemmas.addAll(new WordnetStemmer(d).findStems(word, type.pos));
		}
		Set<ISynset> synsets = new LinkedHashSet<ISynset>();
		for (String lemma : lemmas) {
			IIndexWord index = d.getIndexWord(lemma, type.pos);
			if (index != null)
				for (IWordID id : index.getWordIDs())
					synsets.add(d.getWord(id).getSynset());
		}
		List<Synset> result = new ArrayList<Synset>();
		for (ISynset s : synsets)
			result.add(ReferenceSynset.of(s, d));
		return result.toArray(new Synset[0]);
	}

	/** The base forms WordNet's morphology finds for the word in the given part of speech. */
	public String[] getBaseFormCandidates(String word, SynsetType type) {
		if (word.trim().length() == 0)
			return new String[0];
		return new WordnetStemmer(dictionary()).findStems(word, type.pos).toArray(new String[0]);
	}
}
