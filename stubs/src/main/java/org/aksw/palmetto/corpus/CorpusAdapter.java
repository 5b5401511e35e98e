/*
 * Stand-in for Palmetto's org.aksw.palmetto.corpus.CorpusAdapter (no registry serves Palmetto), over
 * a Lucene 4.10 index as the creators in corpus.lucene.creation write it: where a word occurs, in
 * whole documents (Boolean document) or in sliding windows of a fixed size over the token positions
 * (Boolean sliding window; needs the positions, the stored length and indexPath + ".histogram").
 */
package org.aksw.palmetto.corpus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.FSDirectory;

/**
 * In Palmetto, CorpusAdapter is an interface. This stub is one class that counts either whole
 * documents or sliding windows.
 */
public class CorpusAdapter {

	static final String TEXT = "text";

	static final String LENGTH = "length";

	final DirectoryReader reader;

	/** Window size in tokens; 0 counts whole documents. */
	final int window;

	/** Number of documents or windows in the corpus. */
	double total;

	public CorpusAdapter(String indexPath, int window) throws IOException {
		this.window = window;
		reader = DirectoryReader.open(FSDirectory.open(new File(indexPath)));
		if (window == 0) {
			total = reader.numDocs();
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(indexPath).getAbsolutePath() + ".histogram"))) {
			for (int[] lengthCount : (int[][]) in.readObject()) {
				total += (double) lengthCount[1] * windows(lengthCount[0]);
			}
		} catch (ClassNotFoundException | ClassCastException e) {
			reader.close();
			throw new IOException("not a histogram: " + indexPath + ".histogram");
		} catch (IOException e) {
			reader.close();
			throw e;
		}
	}

	public double getTotal() {
		return total;
	}

	private int windows(int length) {
		return Math.max(1, length - window + 1);
	}

	/**
	 * The documents holding the word (by index document number), each with the windows (by first
	 * position) that hold it; a document counted whole has the one window 0.
	 */
	public Map<Integer, BitSet> occurrences(String word) throws IOException {
		Map<Integer, BitSet> result = new HashMap<Integer, BitSet>();
		Term term = new Term(TEXT, word);
		for (AtomicReaderContext leaf : reader.leaves()) {
			if (window == 0) {
				DocsEnum docs = leaf.reader().termDocsEnum(term);
				for (int d = docs == null ? DocIdSetIterator.NO_MORE_DOCS : docs.nextDoc(); d != DocIdSetIterator.NO_MORE_DOCS; d = docs.nextDoc()) {
					BitSet one = new BitSet(1);
					one.set(0);
					result.put(leaf.docBase + d, one);
				}
				continue;
			}
			DocsAndPositionsEnum docs = leaf.reader().termPositionsEnum(term);
			for (int d = docs == null ? DocIdSetIterator.NO_MORE_DOCS : docs.nextDoc(); d != DocIdSetIterator.NO_MORE_DOCS; d = docs.nextDoc()) {
				int last = windows(leaf.reader().document(d).getField(LENGTH).numericValue().intValue()) - 1;
				BitSet starts = new BitSet();
				for (int i = docs.freq(); i > 0; i--) {
					int position = docs.nextPosition();
					// the windows starting at position - window + 1 .. position hold it
					starts.set(Math.max(0, position - window + 1), Math.min(position, last) + 1);
				}
				result.put(leaf.docBase + d, starts);
			}
		}
		return result;
	}

	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
			System.err.println("cannot close the index: " + e.getMessage());
		}
	}
}
