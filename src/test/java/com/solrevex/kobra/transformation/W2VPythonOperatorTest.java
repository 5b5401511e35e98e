/*
 * Checks the w2v_python operator, which runs a Python script on a data folder and turns a column
 * of words into one row per word with Feature_ columns. The first test writes word vectors with
 * gensim into the temporary folder, then compares each row's features with that word's line in
 * vectors.txt. The second test runs the same process without that file and expects the run to fail
 * with an OperatorException.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;
import com.solrevex.operator.OperatorException;

public class W2VPythonOperatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void givesEachWordItsVector() throws Exception {
		// cat and dog occur in the text and zebra does not, so zebra gets no line in vectors.txt.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("text.txt", "the cat sat on the mat\nthe dog sat on the log\n")
				.file("words.csv", "word:string\ncat\ndog\nzebra\n");
		// word vectors made from the text, kept in the script's data folder
		Process gensim = new ProcessBuilder("python", "-c", "from gensim.models import Word2Vec; Word2Vec([l.split() for l in open('text.txt')],"
				+ " vector_size=3, min_count=1, seed=1, workers=1).wv.save_word2vec_format('vectors.txt')").directory(tmp.getRoot()).inheritIO().start();
		// waitFor returns the exit code, so the test stops here, before the operator runs, unless
		// the script exited with 0.
		assertEquals(0, gensim.waitFor());
		// data_path points at the folder holding vectors.txt, and script at the Python file
		// resolved from the working directory.
		run.run("<input id='w' file='words.csv'/><operator id='v' key='w2v_python'><parameter key='word attribute' value='word'/>"
				+ "<parameter key='data_path' value='" + tmp.getRoot().getPath() + "'/>"
				+ "<parameter key='script' value='" + new File("src/main/python/wordVectors.py").getAbsolutePath() + "'/></operator>"
				+ "<connect from='w' to='v.example set words'/>");
		ExampleSet set = run.set("v.example set of word features");
		List<String> vectors = Files.readAllLines(new File(tmp.getRoot(), "vectors.txt").toPath());
		// Rows are expected in the order of words.csv.
		for (int i = 0; i < 3; i++) {
			Example ex = set.getExample(i);
			String word = ex.getValueAsString(set.getAttributes().get("Word"));
			assertEquals(new String[] { "cat", "dog", "zebra" }[i], word);
			// A word absent from the file, here zebra, is expected to have all-zero features, so
			// the fallback line supplies 0 0 0.
			String vector = vectors.stream().filter(l -> l.startsWith(word + " ")).findFirst().orElse(word + " 0 0 0");
			String[] cells = vector.split(" ");
			for (int j = 0; j < 3; j++) {
				// cells[0] is the word itself, so feature j is the number in cells[1 + j],
				// compared within 1e-6.
				assertEquals(Double.parseDouble(cells[1 + j]), ex.getValue(set.getAttributes().get("Feature_" + j)), 1e-6);
			}
		}
	}

	@Test(expected = OperatorException.class)
	public void aScriptFailureStopsTheRun() throws Exception {
		// the data folder holds no vectors.txt for the script to read
		new ProcessRun(tmp.getRoot()).file("words.csv", "word:string\ncat\n").run("<input id='w' file='words.csv'/><operator id='v' key='w2v_python'>"
				+ "<parameter key='word attribute' value='word'/><parameter key='data_path' value='" + tmp.getRoot().getPath() + "'/>"
				+ "<parameter key='script' value='" + new File("src/main/python/wordVectors.py").getAbsolutePath() + "'/></operator>"
				+ "<connect from='w' to='v.example set words'/>");
	}
}
