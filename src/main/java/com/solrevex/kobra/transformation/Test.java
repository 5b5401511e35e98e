/*
 * Prints WordNet lookups to standard output: the verb base-form candidates of one inflected word,
 * then, for every synset of a second word, its sense keys, its definition with semicolons turned
 * into periods, and its usage examples joined on one line.
 */
package com.solrevex.kobra.transformation;

import edu.smu.tspell.wordnet.Synset;
import edu.smu.tspell.wordnet.SynsetType;
import edu.smu.tspell.wordnet.WordNetDatabase;
import edu.smu.tspell.wordnet.impl.file.ReferenceSynset;
import edu.smu.tspell.wordnet.impl.file.SenseKey;

public class Test {

	public static void main(String[] args) {
		WordNetDatabase database = WordNetDatabase.getFileInstance();
		System.setProperty("wordnet.database.dir", "/home/user/Downloads/WordNet-2.1/dict");
		
		
		// Each call overwrites ls, so only the verb candidates remain to be printed.
		String[] ls = database.getBaseFormCandidates("authors", SynsetType.NOUN);
		ls = database.getBaseFormCandidates("authors", SynsetType.ADJECTIVE);
		ls = database.getBaseFormCandidates("authors", SynsetType.ADVERB);
		ls = database.getBaseFormCandidates("authors", SynsetType.VERB);
		System.out.println(String.join(" ", ls));
		
		Synset[] syns = database.getSynsets("chair");
		for (Synset s : syns) {
			// The cast reaches the senseKeys field of the file-based synset class, so it assumes
			// every synset the database returns is of that class.
			SenseKey[] keys = ((ReferenceSynset)s).senseKeys;
			
			for (SenseKey k : keys)
				System.out.print(k+" ");
			System.out.println();
			
			System.out.println(s.getDefinition().replaceAll("\\;", "."));
			String[] ex = s.getUsageExamples();
			
			for (String e : ex) {
				// Quotes are removed, each semicolon becomes a period and a space, and a closing
				// period is added, so the examples print back to back as sentences on one line.
				e = e.replaceAll("\"", "").replaceAll("\\;", ". ")+".";
				System.out.print(e);
			}
			System.out.println();
		}
	
	}

}
