/*
 * Runs LDA through an external Python script and turns its output into example sets. doWork writes
 * one line per training document to texts.csv in the data path, either as repeated word names from
 * count attributes or as joined string values. It also writes labels.csv when a label exists, then
 * appends test documents to the same texts.csv. It next starts the script with positional
 * arguments and reads its standard output in a fixed order: document-topic probabilities,
 * word-topic probabilities, the vocabulary and, when supervised, one prediction per test document.
 * These fill the document, word and prediction outputs, and the dfr flag also passes the matrices
 * to the writer methods.
 */
package com.solrevex.kobra.topicmodels;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeStringCategory;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.output.FileWriterWithEncoding;

/**
 * This operator converts an example set into a document corpus and performs Latent Dirichlet Allocation (LDA) on the
 * corpus. Topic probabilities for each document and words are returned.
 *
 */
public class LDAPythonOperator extends LDABaseOperator {

	/**
	 * parameter for Dirichlet word distribution.
	 */
	static String PARAMETER_BETA = "beta";

	/**
	 * script path parameter
	 */
	static String SCRIPT_PATH = "script";

	/**
	 * path to store data files
	 */
	static String PATH_DATA = "data_path";

	/**
	 * name of attribute that contains the text of each document
	 */
	static String PARAMETER_TEXT = "text attribute";

	/**
	 * flag that determines supervised topic modelling
	 */
	static String PARAMETER_SUPER = "supervised";

	/**
	 * Names the charset used both to write texts.csv and to read the script's standard output;
	 * ENCODINGS lists the choices, and index 1 is the default.
	 */
	public static final String PARAMETER_ENCODING = "encoding";

	public static final String[] ENCODINGS = { "US-ASCII", "ISO-8859-1", "UTF-8", "UTF-16" };

	/**
	 * parameter beta
	 */
	double beta = 0.1;

	/**
	 * new inputport for example set with test documents
	 */
	protected final InputPort inputTest = getInputPorts()
			.createPort("example set of documents as Bag-of-Words vectors with term occurrences for test");

	/**
	 * outputport for predictions of the documents.
	 */
	protected final OutputPort predictionOutput = getOutputPorts()
			.createPort("example set of predictions for the test documents");

	public LDAPythonOperator(OperatorDescription description) {
		super(description);
	}

	/**
	 * Perform LDA. First transform example set into document corpus, then run LDA via calling an external Python
	 * script. The result are the topic distributions for each word and each document. Store as example sets and deliver
	 * to the output ports.
	 */
	@Override
	public void doWork() throws OperatorException {

		boolean locSeed = getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED);
		int seed = getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED);

		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		beta = getParameterAsDouble(PARAMETER_BETA);
		path = getParameter(PARAMETER_PATH);
		// Appends a separator so the dfr path works as a directory prefix, for example out becomes
		// out/ on Unix; an empty path is left unchanged.
		if (!path.isEmpty() && !path.endsWith("/") && !path.endsWith(File.separator))
			path += File.separator;
		String encode = getParameterAsString(PARAMETER_ENCODING);

		String path_data = getParameterAsString(PATH_DATA);
		boolean supervised = getParameterAsBoolean(PARAMETER_SUPER);
		boolean bow = true;

		String t_att = "";
		// Any failure reading the text attribute name is ignored and leaves the name empty.
		try {
			t_att = getParameterAsString(PARAMETER_TEXT);
		} catch (Exception e) {

		}

		TIntArrayList words_tmp = new TIntArrayList();
		TIntArrayList documents_tmp = new TIntArrayList();

		int numWords = 0;
		ExampleSet exampleSet = input.getDataOrNull(ExampleSet.class);

		if (exampleSet != null) {

			Example ex = exampleSet.getExample(0);
			Attributes attr = ex.getAttributes();
			numWords = attr.size();

			double[] labels = null;

			if (attr.getLabel() != null) {
				labels = new double[exampleSet.size()];
			}

			String[] words = new String[numWords];
			int[] doc_lengths = new int[exampleSet.size()];

			BufferedWriter wr = null;
			BufferedWriter wr_labels = null;
			try {

				// texts.csv is overwritten here and appended to by the test block, so training
				// lines come first. labels.csv is written with the platform default charset.
				wr = new BufferedWriter(new FileWriterWithEncoding(path_data + "/texts.csv", encode));

				wr_labels = new BufferedWriter(new FileWriter(path_data + "/labels.csv"));

			} catch (IOException e1) {

				e1.printStackTrace();
			}

			ex = exampleSet.getExample(0);
			attr = ex.getAttributes();
			// Only the first example decides the mode: any string attribute switches the whole set
			// from bag-of-words to text mode.
			for (Attribute att : attr) {

				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
					bow = false;
				}

			}

			for (int i = 0; i < exampleSet.size(); i++) {

				String next = "";

				ex = exampleSet.getExample(i);
				attr = ex.getAttributes();

				if (bow) {
					// count words in example set
					for (Attribute att : attr) {

						// Each word name is repeated by its truncated count, for example car with
						// value 3 gives car car car; the attribute text_0 is written as text.
						if (ex.getValue(att) != 0) {
							int mult = (int) ex.getValue(att);
							for (int m = 0; m < mult; m++) {

								if (att.getName().equals("text_0")) {
									next = next + "text ";
								} else {
									next = next + att.getName() + " ";
								}
							}
						}
					}

					// A document with no counted words is written as ?, so its line is not blank.
					if (next.length() == 0) {
						next = "?";
					}

				} else {

					// Text mode joins the values of every string attribute, then adds the named
					// text attribute, looked up among regular attributes first and special ones
					// second.
					for (Attribute att : attr) {
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {

							next = next + ex.getNominalValue(att) + " ";
						}

					}

					if (attr.get(t_att) != null) {
						next = next + ex.getNominalValue(attr.get(t_att)) + " ";
					} else if (attr.getSpecial(t_att) != null) {
						next = next + ex.getNominalValue(attr.getSpecial(t_att)) + " ";
					}

				}

				try {
					// Embedded newlines become spaces, so each document takes exactly one line.
					wr.write(next.replaceAll("\n", " ") + "\n");

				} catch (IOException e) {
					e.printStackTrace();
				}

				@SuppressWarnings("unused")
				int docId = i;
				// Labels are written only when the set has a label attribute, one per document and
				// in document order.
				if (attr.getLabel() != null) {
					try {
						wr_labels.write(ex.getLabel() + "\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
					labels[i] = ex.getLabel();
				}

			}

			try {
				wr.close();
				wr_labels.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		// PROCESS Test if given

		int testSize = 0;

		ExampleSet exampleTests = inputTest.getDataOrNull(ExampleSet.class);

		if (exampleTests != null) {

			testSize = exampleTests.size();

			Example ex = exampleTests.getExample(0);
			Attributes attr = ex.getAttributes();

			numWords = attr.size();

			BufferedWriter wr = null;

			try {
				wr = new BufferedWriter(new FileWriterWithEncoding(path_data + "/texts.csv", encode, true));
			} catch (IOException e1) {

				e1.printStackTrace();
			}

			ex = exampleTests.getExample(0);
			attr = ex.getAttributes();
			for (Attribute att : attr) {

				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
					// bow keeps its value from the training set, so once either set has a string
					// attribute the test documents are also written in text mode.
					bow = false;
				}

			}

			for (int i = 0; i < exampleTests.size(); i++) {

				String next = "";

				ex = exampleTests.getExample(i);
				attr = ex.getAttributes();

				if (bow) {
					
					// count words in example set
					for (Attribute att : attr) {

						if (ex.getValue(att) != 0) {
							int mult = (int) ex.getValue(att);
							for (int m = 0; m < mult; m++) {

								if (att.getName().equals("text_0")) {
									next = next + "text ";
								} else {
									next = next + att.getName() + " ";
								}
							}
						}
					}

					if (next.length() == 0) {
						next = "?";
					}

				} else {

					for (Attribute att : attr) {
						if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {

							next = next + ex.getNominalValue(att) + " ";
						}

					}

					if (attr.get(t_att) != null) {
						next = next + ex.getNominalValue(attr.get(t_att)) + " ";
					} else if (attr.getSpecial(t_att) != null) {
						next = next + ex.getNominalValue(attr.getSpecial(t_att)) + " ";
					}

				}

				try {
					wr.write(next.replaceAll("\n", " ") + "\n");

				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			try {
				wr.close();

			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		String pythonScriptPath = getParameter(SCRIPT_PATH);

		// Arguments by position: script, data path, topics, seed, alpha, beta, iterations and,
		// when supervised, the number of test documents; otherwise the last argument is an empty
		// string.
		String[] cmd = new String[9];
		cmd[0] = "python";
		cmd[1] = pythonScriptPath;
		cmd[2] = path_data;
		cmd[3] = "" + numTopics;
		// Without a local seed a fixed value is passed, so such runs all hand the script the same
		// seed.
		if (locSeed) {
			cmd[4] = "" + seed;
		} else {
			cmd[4] = "1992";
		}

		cmd[5] = "" + alpha;
		cmd[6] = "" + beta;
		cmd[7] = "" + iters;

		if (supervised) {
			cmd[8] = "" + testSize;
		} else {
			cmd[8] = "";
		}

		// disp contents ...

		for (int i = 0; i < cmd.length; i++)
			System.out.print(cmd[i] + " ");
		System.out.println();

		// run

		Process pr = null;
		try {
			// Output is read only from standard output. Standard error is passed through to this
			// process's error stream, so error output cannot block the script.
			pr = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		} catch (IOException e1) {

			e1.printStackTrace();
		}

		boolean dfr = getParameterAsBoolean(PARAMETER_DFR);

		double[][] probs = null;
		int numDocs = 0;
		BufferedReader reader = null;
		try {

			// The first block is the document count D, then the topic count K, then D times K
			// values, document by document with topics inner. They are stored transposed as
			// probs[topic][doc]. Example: with D 2 and K 3, the six values are doc 0 topics 0 to
			// 2, then doc 1 topics 0 to 2.
			reader = new BufferedReader(new InputStreamReader(pr.getInputStream(), encode));

			int D1 = Integer.parseInt(reader.readLine());
			numDocs = D1;

			int K = Integer.parseInt(reader.readLine());

			probs = new double[K][D1];

			for (int i = 0; i < D1; i++) {
				for (int j = 0; j < K; j++) {
					String nextString = reader.readLine();

					probs[j][i] = Double.parseDouble(nextString);

				}
			}

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (NumberFormatException e) {
			// Non-numeric output aborts the operator; I/O failures are only printed and processing
			// continues.
			throw new OperatorException("Unexpected output from the Python script: " + e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dfr) {
			writeDT(probs);
		}

		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		// Columns are Doc, Topic and one Topic_i per configured topic. The loops below index probs
		// with numTopics, so the script's K must be at least numTopics.
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_" + i, Ontology.NUMERICAL));
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		for (int i = 0; i < numDocs; i++) {

			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// Doc ids start at 1.
			row.set(attributeList.get(0), i + 1);

			// Topic holds the index of the largest probability. Ties keep the lower index, and a
			// row of zeros gives -1 because the search starts at max 0 and top -1. Example: 0.2,
			// 0.5, 0.5 gives 1.
			int top = -1;
			double max = 0;
			for (int j = 0; j < numTopics; j++) {
				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(2 + j), probs[j][i]);

			}
			row.set(attributeList.get(1), top);
		}

		ExampleSet set = new SimpleExampleSet(table);
		outputDocs.deliver(set);

		/*
		 * wordtopics
		 */

		String[] words = null;
		// Sized by the test count, so it is empty when no test set was given.
		double[] predictions = new double[testSize];

		try {

			// The second block uses the same layout for words: V, K and V times K values, word by
			// word, again stored as probs[topic][word]. The vocabulary count then comes again,
			// followed by one word per line.
			int V = Integer.parseInt(reader.readLine());
			int K = Integer.parseInt(reader.readLine());

			probs = new double[K][V];

			for (int i = 0; i < V; i++) {
				for (int j = 0; j < K; j++) {
					probs[j][i] = Double.parseDouble(reader.readLine());
				}
			}

			V = Integer.parseInt(reader.readLine());
			// numWords is replaced by the script's vocabulary size, which sets the number of rows
			// in the word output.
			numWords = V;
			words = new String[V];
			for (int i = 0; i < V; i++) {
				words[i] = reader.readLine();
			}

			// Predictions are read only in supervised mode; otherwise the array stays all zeros
			// and is not delivered.
			for (int i = 0; i < testSize && supervised; i++) {
				predictions[i] = Double.parseDouble(reader.readLine());
			}

			// The reader is closed only after the last expected line, because both blocks and the
			// predictions come from the same stream.
			reader.close();

		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (NumberFormatException e) {
			throw new OperatorException("Unexpected output from the Python script: " + e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (dfr) {
			writeTW(words, probs, alpha);
			writeTopWords(words, probs);
		}

		attributeList = new ArrayList<Attribute>();

		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_" + i, Ontology.NUMERICAL));
		}

		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		for (int i = 0; i < numWords; i++) {

			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// The word is stored as its index in the nominal mapping of the Word attribute;
			// Word_id is 1-based.
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i + 1);
			int top = -1;
			double max = 0;
			for (int j = 0; j < numTopics; j++) {
				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}
				// Topic_i columns start at offset 3, after Word, Word_id and Topic.
				row.set(attributeList.get(3 + j), probs[j][i]);
			}
			row.set(attributeList.get(2), top);
		}

		set = new SimpleExampleSet(table);
		outputWords.deliver(set);

		/*
		 * prediction
		 */
		if (supervised) {

			attributeList = new ArrayList<Attribute>();
			attributeList.add(AttributeFactory.createAttribute("Prediction", Ontology.NUMERICAL));

			table = new MemoryExampleTable(attributeList);
			factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

			for (int i = 0; i < predictions.length; i++) {

				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), predictions[i]);
			}

			set = new SimpleExampleSet(table);
			predictionOutput.deliver(set);
		}

	}

	/**
	 * returns Parameter Types for the LDA Operator
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		// Builds a new list instead of extending the superclass list, so only these parameters and
		// the random generator ones are offered; doWork reads the seed pair at its start.
		List<ParameterType> types = new ArrayList<ParameterType>();

		types.add(new ParameterTypeString(PARAMETER_TEXT, "Attribute name for text", "text_attr"));

		// An iteration count of 0 is allowed here and is passed to the script unchanged.
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
				"Number of Iterations for Gibbs Sampling. If zero, we perform variational inference.", 0,
				Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS, "Number of Topics.", 1, Integer.MAX_VALUE, 5));

		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha parameter for Dirichlet", 0, Double.MAX_VALUE, 0.25));

		types.add(new ParameterTypeDouble(PARAMETER_BETA, "Beta parameter for Dirichlet", 0, Double.MAX_VALUE, 0.1));

		types.add(new ParameterTypeBoolean(PARAMETER_DFR, "Write results out for dfr browser", true, false));

		types.add(new ParameterTypeDirectory(PARAMETER_PATH, "Path for dfr files.", "/home/jdoe/work/Datasets/ResultData/acl2015/"));

		types.add(new ParameterTypeDirectory(PATH_DATA, "Path for data files.", "/home/jdoe/work/Datasets/ResultData/TM"));

		types.add(new ParameterTypeFile(SCRIPT_PATH, "Python scrips", ".py", "/home/jdoe/work/python/buildCorpusAndOnlineLDA.py"));
		types.add(new ParameterTypeBoolean(PARAMETER_SUPER,
				"Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ", false, false));

		types.add(new ParameterTypeStringCategory(PARAMETER_ENCODING, "The encoding of the texts.", ENCODINGS,
				ENCODINGS[1]));
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;

	}

	public static void main(String args[]) {
	}

}
