/*
 * Stand-in for Palmetto's org.aksw.palmetto.corpus.lucene.creation.PositionStoringLuceneIndexCreator
 * (no registry serves Palmetto), over Lucene 4.10: a new index in a directory, one document a text,
 * whitespace tokens with their positions in the text field and the stored token count in the length
 * field. Sliding windows (UCI, NPMI) are counted from it.
 */
package org.aksw.palmetto.corpus.lucene.creation;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;

public class PositionStoringLuceneIndexCreator {

	final String textField;

	final String lengthField;

	public PositionStoringLuceneIndexCreator(String textField, String lengthField) {
		this.textField = textField;
		this.lengthField = lengthField;
	}

	/** Replaces any index in indexDir; false (and a message) when it cannot be written. */
	public boolean createIndex(File indexDir, Iterator<IndexableDocument> docs) {
		try (IndexWriter writer = SimpleLuceneIndexCreator.writer(indexDir)) {
			while (docs.hasNext()) {
				IndexableDocument d = docs.next();
				Document doc = new Document();
				doc.add(new TextField(textField, d.text, Field.Store.NO));
				doc.add(new IntField(lengthField, d.numberOfTokens, Field.Store.YES));
				writer.addDocument(doc);
			}
			return true;
		} catch (IOException e) {
			System.err.println("cannot write the index " + indexDir + ": " + e.getMessage());
			return false;
		}
	}
}
