/*
 * Runs the WordNet operators through ProcessRun on small inline CSV inputs and checks relations,
 * relatedness matrices, phi features and topic coherence against values of the WordNet database.
 * run writes name and content pairs into the temporary folder before running a process; transform
 * wraps wordnet_transform. PHI and EVALUATE are process snippets shared by two tests each. One
 * test starts Launcher in a run of its own and reads its printed output. Another calls the main
 * method of the transformation package's Test class with System.out redirected.
 */
package com.solrevex.kobra.wordnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.Launcher;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

/** The WordNet operators on Debian's WordNet 3.0 and the database stubs/wordnet/setup.sh builds. */
public class WordNetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads one numeric cell by row index and column name.
	 */
	private static double value(ExampleSet set, int row, String attribute) {
		Example example = set.getExample(row);
		return example.getValue(set.getAttributes().get(attribute));
	}

	@Test
	public void listsHyponymsAndHypernymsOfTheQuery() throws Exception {
		// The header is matched as written, spelled defintion.
		String csv = Launcher.toCSV(run("wn.example set", "<operator id='wn' key='wordnet'><parameter key='query' value='dog'/></operator>"));
		assertTrue(csv.startsWith("relation,word_form,defintion,tag\n"));
		// Noun relations carry the tag NN and verb ones V, so hypernyms of both the noun and the
		// verb dog appear.
		assertTrue(csv.contains("\nhyponym,puppy,a young dog,NN\n"));
		assertTrue(csv.contains("\nhypernym,domestic animal,"));
		assertTrue(csv.contains("\nhypernym,pursue,follow in or as if in pursuit,V\n"));
	}

	@Test
	public void listsTheTroponymsOfVerbSensesAsHyponyms() throws Exception {
		String csv = Launcher.toCSV(run("wn.example set", "<operator id='wn' key='wordnet'><parameter key='query' value='dog'/></operator>"));
		// Troponyms of the verb dog are listed as hyponyms, while pursue, a hypernym of that verb,
		// must not appear as a hyponym.
		assertTrue(csv.contains("\nhyponym,tree,chase an animal up a tree,V\n"));
		assertFalse(csv.contains("\nhyponym,pursue,"));
	}

	/** Runs the process on the input files (name, content, …) and gives the named output. */
	private ExampleSet run(String output, String process, String... files) throws Exception {
		// files alternates names and contents, so an odd count leaves the last name unpaired and
		// files[i + 1] throws.
		ProcessRun run = new ProcessRun(tmp.getRoot());
		for (int i = 0; i < files.length; i += 2)
			run.file(files[i], files[i + 1]);
		return run.run(process).set(output);
	}

	private ExampleSet transform(String words, String attribute, String method) throws Exception {
		// The operator reads the column named by attribute; with an empty name, as in the None
		// test, it still gives a column per word.
		return run("t.example set output", "<input id='w' file='words.csv'/><operator id='t' key='wordnet_transform'>"
				+ "<parameter key='attribute' value='" + attribute + "'/><parameter key='method' value='" + method + "'/>"
				+ "</operator><connect from='w' to='t.example set input'/>", "words.csv", words);
	}

	@Test
	public void relatesTheWordsOfTheNamedAttribute() throws Exception {
		// Path gives 1 for a word with itself and 0.2 for dog and cat, the matrix is symmetric,
		// and car is less related to dog than cat is.
		ExampleSet matrix = transform("id,word\n1,dog\n2,cat\n3,car\n", "word", "Path");
		assertEquals(3, matrix.size());
		assertEquals(1, value(matrix, 0, "dog"), 0);
		assertEquals(0.2, value(matrix, 0, "cat"), 1e-9);
		assertEquals(value(matrix, 0, "cat"), value(matrix, 1, "dog"), 0);
		assertTrue(value(matrix, 0, "cat") > value(matrix, 0, "car"));
	}

	@Test
	public void putsTheCountsOnTheDiagonalWithNone() throws Exception {
		// Only diagonal cells carry a value: log 2 for dog's count 2 and -log 0.75 for cat's count
		// 4.
		ExampleSet matrix = transform("word:string,total\ndog,2\ncat,4\n", "", "None");
		assertEquals(Math.log(2), value(matrix, 0, "dog"), 1e-9);
		assertEquals(0, value(matrix, 0, "cat"), 0);
		assertEquals(-Math.log(0.75), value(matrix, 1, "cat"), 1e-9);
	}

	/** The phi features of the word forms and senses in senses.csv over the words of bow.csv. */
	static final String PHI = "<input id='b' file='bow.csv'/><input id='s' file='senses.csv'/>"
			+ "<operator id='phi' key='wordnet_phi_features'><parameter key='attribute' value='form'/>"
			+ "<parameter key='sense' value='sense'/></operator><connect from='b' to='phi.example set input bow data'/>"
			+ "<connect from='s' to='phi.example set input word forms and senses'/>";

	@Test
	public void givesEachSenseOfTheFormFeaturesAndMarksTheExamplesSense() throws Exception {
		// Each example's sense key picks one of tree's seven senses, so the marked rows are 0
		// (first sense, first example) and 8 (second sense, second example, 7 + 1).
		ExampleSet set = run("phi.example set output", PHI,
				"bow.csv", "wood,genealogy,root,family\n2,0,1,0\n0,3,1,1\n",
				"senses.csv", "form,sense\ntree,tree%1:20:00::\ntree,tree%1:25:00::\n");
		// tree has three noun and four verb senses: seven rows for each example
		assertEquals(14, set.size());
		assertEquals(2, set.getExample(8).getValue(set.getAttributes().getLabel()), 0);
		// Row 1 pairs the first example with tree's second noun sense, the diagram.
		assertEquals("a figure that branches from a single root",
				set.getExample(1).getValueAsString(set.getAttributes().get("definition")));
		for (int row = 0; row < 14; row++) {
			assertEquals(row == 0 || row == 8 ? 1 : -1, value(set, row, "sense"), 0);
			// the features of an example are in the columns of its words
			assertEquals(row < 7, value(set, row, "wood") > 0);
			assertEquals(row >= 7, value(set, row, "genealogy") > 0);
		}
		// the definition of the diagram names the root
		assertTrue(value(set, 1, "root") > value(set, 0, "root"));
	}

	@Test
	public void marksASenseWhoseKeyHasALexicalIdOtherThanZero() throws Exception {
		// The key tree%2:35:01:: is marked at row 4: three noun senses come first, and the second
		// verb sense has index 3 + 1.
		ExampleSet set = run("phi.example set output", PHI,
				"bow.csv", "animal\n1\n", "senses.csv", "form,sense\ntree,tree%2:35:01::\n");
		// the second verb sense follows the three noun senses
		for (int row = 0; row < 7; row++) {
			assertEquals(row == 4 ? 1 : -1, value(set, row, "sense"), 0);
		}
	}

	/** Path relatedness of the two top words of each topic. */
	static final String EVALUATE = "<input id='v' file='vocabulary.csv'/><input id='t' file='topics.csv'/>"
			+ "<operator id='e' key='lda_evaluation_wordnet'><parameter key='iterations' value='2'/>"
			+ "<parameter key='method' value='Path'/></operator>"
			+ "<connect from='v' to='e.example set input'/><connect from='t' to='e.example set words'/>";

	@Test
	public void averagesTheRelatednessOfEachTopicsTopWords() throws Exception {
		// Topic rows follow the vocabulary columns, so Topic_0's top words are dog and cat (0.5,
		// 0.4) and Topic_1's are car and truck (0.5, 0.3). Their Path values 0.2 and 1/3 are
		// averaged.
		ExampleSet set = run("e.output neg log likelihoods", EVALUATE,
				"vocabulary.csv", "dog,cat,car,truck\n1,1,1,1\n",
				"topics.csv", "Topic_0,Topic_1\n0.5,0.1\n0.4,0.1\n0.05,0.5\n0.05,0.3\n");
		// Path: dog and cat 1/5, car and truck 1/3
		assertEquals((0.2 + 1 / 3.0) / 2, value(set, 0, "coherence"), 1e-9);
	}

	@Test
	public void takesTheMostFrequentSensesInARunOfItsOwn() throws Exception {
		// Path of the first senses of bank and money 1/12 (of any senses 1/7)
		String out = new ProcessRun(tmp.getRoot()).file("vocabulary.csv", "bank,money\n1,1\n").file("topics.csv", "Topic_0\n0.6\n0.4\n")
				.start(Launcher.class, EVALUATE);
		// The expected value is 1/12 rather than 1/7, so only the first senses count, and the
		// number is compared as Java prints the double.
		assertTrue(out, out.endsWith("coherence\n" + 1 / 12.0 + "\n"));
	}

	@Test
	public void printsTheBaseFormsAndTheSensesOfChair() throws Exception {
		// System.out is swapped for a UTF-8 stream and restored in finally, so a failing main
		// still leaves later tests printing normally.
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			// Test is named in full because JUnit's Test annotation is imported.
			com.solrevex.kobra.transformation.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString("UTF-8");
		// The output starts with author, then chair's first sense: its key followed by a space,
		// its definition and an example sentence.
		assertTrue(printed.startsWith("author\nchair%1:06:00:: \na seat for one person, with a support for the back\n"
				+ "he put his coat over the back of the chair and sat down.\n"));
		assertTrue(printed.contains("moderate%2:32:00:: chair%2:32:00:: lead%2:32:01:: \npreside over\n"));
	}
}
