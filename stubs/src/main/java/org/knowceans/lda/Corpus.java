/*
 * Stand-in for knowceans' org.knowceans.lda.Corpus (no registry serves it), in the modified form
 * kobra's LDAVarInfOperator calls: a corpus made from an example set of word counts. Documents are
 * the examples, word i is the i-th regular attribute, a value is a count (truncated to int). It
 * hands on to the project's own file-based com.solrevex.kobra.topicmodels.Corpus: the counts are
 * written as LDA-C lines ("terms id:count ...") and a vocabulary file, which that class reads.
 * Every word must occur in some document and every document must hold a word, as that reader needs.
 */
package org.knowceans.lda;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class Corpus extends com.solrevex.kobra.topicmodels.Corpus {

	public Corpus(ExampleSet exampleSet) {
		this(write(exampleSet));
	}

	private Corpus(File data) {
		super(data.getPath(), data.getPath() + ".vocab");
		new File(data.getPath() + ".vocab").delete();
		data.delete();
	}

	private static File write(ExampleSet exampleSet) {
		try {
			File data = File.createTempFile("corpus", ".dat");
			try (PrintWriter lines = new PrintWriter(data, "UTF-8");
					PrintWriter vocab = new PrintWriter(data.getPath() + ".vocab", "UTF-8")) {
				for (Attribute att : exampleSet.getAttributes()) {
					vocab.println(att.getName());
				}
				for (Example ex : exampleSet) {
					StringBuilder pairs = new StringBuilder();
					int terms = 0;
					int j = 0;
					for (Attribute att : ex.getAttributes()) {
						int count = (int) ex.getValue(att);
						if (count > 0) {
							pairs.append(' ').append(j).append(':').append(count);
							terms++;
						}
						j++;
					}
					lines.println(terms + pairs.toString());
				}
			}
			return data;
		} catch (IOException e) {
			throw new IllegalStateException("cannot write the corpus: " + e.getMessage(), e);
		}
	}
}
