/*
 * Loads a corpus from two text files. The data file holds one document per line and is read into a
 * map from word id to count for each document, plus a count total per document. The vocabulary
 * file's line order gives the word for each id. The constructor stores both paths and reads
 * everything at once, data first, so the accessors work on fully loaded state afterwards.
 */
package com.solrevex.kobra.topicmodels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class Corpus {

	ArrayList<String> CorpusList0 = new ArrayList<String>();
	ArrayList<String> CorpusList1 = new ArrayList<String>();
	ArrayList<String> indexWort = new ArrayList<String>();
	ArrayList<String> anzahlWort = new ArrayList<String>();
	HashMap<String, String> wortIndexPaar = new HashMap<String, String>();
	Vector<HashMap<Integer,Integer>> data = new Vector<HashMap<Integer,Integer>>();
	Vector<Integer> totals = new Vector<Integer>();
	Vector<String> words = new Vector<String>();
	String dataFile;
	String vocFile;
	int numTerms = 0;

	public int getNumTerms() {
		return numTerms;
	}

	public int getNumDocs() {
		return data.size();
	}

	/**
	 * Returns the number of distinct word ids in the document, not its token count; getTotal gives
	 * the sum of the counts.
	 */
	public int getDocumentLength(int doc) {
		return data.get(doc).size();
	}

	/**
	 * The word id must be a key of the document's map; an absent id yields null, which cannot be
	 * unboxed to int.
	 */
	public int getWordFreqInDoc(int doc, int word) {
		return data.get(doc).get(word);
	}

	public Set<Integer> getWordIdsInDoc(int doc) {
		return data.get(doc).keySet();
	}

	public String idToWord(int w) {
		return words.get(w);
	}

	public Corpus(String dF, String vF) {
		dataFile = dF;
		vocFile = vF;
		los();
	}

	/**
	 * Finds the longest document measured by distinct word ids; returns 0 when there are no
	 * documents.
	 */
	public int maxCorpusLength() {
		int max = 0;
		for (int n = 0; n < getNumDocs(); n++) {
			if (getDocumentLength(n) > max)
				max = getDocumentLength(n);
		}
		return max;
	}

	/**
	 * Vocabulary lines are appended in order, so line n becomes the word returned by idToWord(n);
	 * an I/O failure is printed and keeps the words read so far.
	 */
	public void los() {
		read();
		try {
			File datei = new File(vocFile);
			BufferedReader reader = new BufferedReader(new FileReader(datei));

			String zeile = null;

			while ((zeile = reader.readLine()) != null) {
				words.add(zeile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * A line such as "3 0:2 5:1 7:4" becomes the map {0:2, 5:1, 7:4}, with total 7 and document
	 * length 3. A parse or read error ends the loop but keeps the documents already read.
	 */
	void read() {
		TreeSet<Integer> allWords = new TreeSet<Integer>();
		try {
			File datei = new File(dataFile);
			BufferedReader reader = new BufferedReader(new FileReader(datei));

			String zeile = null;
			int i = 0;

			while ((zeile = reader.readLine()) != null) {
				int pos = 0;
				int epos = zeile.indexOf(' ');
				// leading token count; parsed only to validate the line
				Integer.parseInt(zeile.substring(pos, epos));
				pos = epos + 1;
				int j = 0;
				data.add(new HashMap<Integer,Integer>());
				totals.add(0);
				// Each pair followed by a space is handled inside the loop; the last pair has no
				// trailing space and is parsed after the loop.
				while (zeile.indexOf(' ', pos) != -1) {
					epos = zeile.indexOf(' ', pos);
					String pair = zeile.substring(pos, epos);
					int left = Integer.parseInt(pair.substring(0,
							pair.indexOf(':')));
					int right = Integer.parseInt(pair.substring(pair
							.indexOf(':') + 1));
					// A repeated id overwrites its earlier count in the map, while totals still
					// adds both counts.
					data.get(i).put(left, right);
					totals.set(i, totals.get(i) + right);
					allWords.add(left);
					pos = epos + 1;
					j += 1;
				}
				String pair = zeile.substring(pos);
				int left = Integer.parseInt(pair.substring(0, pair.indexOf(':')));
				int right = Integer.parseInt(pair.substring(pair.indexOf(':') + 1));
				data.get(i).put(left, right);
				totals.set(i, totals.get(i) + right);
				allWords.add(left);

				i += 1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// numTerms counts distinct ids across all documents, which is not the largest id plus one.
		numTerms = allWords.size();
		System.out.println("number of docs\t: " + getNumDocs());
		System.out.println("number of terms\t: " + numTerms);
	}

	public int getTotal(int doc) {
		return totals.get(doc);
	}

}
