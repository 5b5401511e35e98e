/*
 * Stand-in for Palmetto's org.aksw.palmetto.corpus.lucene.creation.SimpleLuceneIndexCreator (no
 * registry serves Palmetto), over Lucene 4.10: a new index in a directory, one document a text,
 * tokens split at whitespace into the given field. Document frequencies (UMass) are read from it.
 */
package org.aksw.palmetto.corpus.lucene.creation;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class SimpleLuceneIndexCreator {

	final String textField;

	public SimpleLuceneIndexCreator(String textField) {
		this.textField = textField;
	}

	/** Replaces any index in indexDir; false (and a message) when it cannot be written. */
	public boolean createIndex(File indexDir, Iterator<String> texts) {
		try (IndexWriter writer = writer(indexDir)) {
			while (texts.hasNext()) {
				Document doc = new Document();
				doc.add(new TextField(textField, texts.next(), Field.Store.NO));
				writer.addDocument(doc);
			}
			return true;
		} catch (IOException e) {
			System.err.println("cannot write the index " + indexDir + ": " + e.getMessage());
			return false;
		}
	}

	static IndexWriter writer(File indexDir) throws IOException {
		IndexWriterConfig config = new IndexWriterConfig(Version.LUCENE_4_10_3, new WhitespaceAnalyzer());
		config.setOpenMode(OpenMode.CREATE);
		return new IndexWriter(FSDirectory.open(indexDir), config);
	}
}
