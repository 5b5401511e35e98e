/*
 * Stand-in for Palmetto's org.aksw.palmetto.corpus.lucene.creation.LuceneIndexHistogramCreator (no
 * registry serves Palmetto), over Lucene 4.10: counts the documents of an index by their stored
 * length and writes the histogram, a serialised int[][] of {length, documents} rows, to
 * indexPath + ".histogram". The sliding-window corpus adapter takes the number of windows from it.
 */
package org.aksw.palmetto.corpus.lucene.creation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexHistogramCreator {

	final String lengthField;

	public LuceneIndexHistogramCreator(String lengthField) {
		this.lengthField = lengthField;
	}

	public void createLuceneIndexHistogram(String indexPath) {
		TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(new File(indexPath)))) {
			for (int d = 0; d < reader.maxDoc(); d++) {
				counts.merge(reader.document(d).getField(lengthField).numericValue().intValue(), 1, Integer::sum);
			}
			int[][] histogram = new int[counts.size()][];
			int i = 0;
			for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
				histogram[i++] = new int[] { e.getKey(), e.getValue() };
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(indexPath).getAbsolutePath() + ".histogram"))) {
				out.writeObject(histogram);
			}
		} catch (IOException e) {
			System.err.println("cannot write the histogram of " + indexPath + ": " + e.getMessage());
		}
	}
}
