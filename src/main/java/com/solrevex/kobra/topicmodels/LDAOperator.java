/*
 * Runs Gibbs-sampled topic modelling over bag-of-words example sets and delivers the fitted
 * distributions as example sets. doWork reads the parameters and turns every term occurrence of
 * the training set, and of an optional test set, into parallel document-id and word-id token
 * lists. It then picks a sampler from the supervised flag, the label-distribution category and
 * which label sources are present, and calls GibbsSampling. Afterwards it builds tables for
 * document-topic probabilities, word-topic probabilities, word-topic counts and topic totals. When
 * the dfr flag is on, it also writes JSON and text files through writeDT, writeTW, writeTopWords
 * or writeTopWords2 and writeAndZip, which all read the path and topK fields that doWork prepares
 * first.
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
import com.solrevex.kobra.data.CCSMatrix;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.clustering.ClusterModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TDoubleIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the sampling settings as instance fields that doWork overwrites from the operator
 * parameters on each run; the file writers read path and topK from the same instance, so they
 * depend on doWork having set path.
 */
public class LDAOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations";

	static String PARAMETER_NUMTOPICS = "number_of_topics";

	static String PARAMETER_ALPHA = "alpha";

	static String PARAMETER_BETA = "beta";

	static String PARAMETER_GROUP = "group";

	static String PARAMETER_SUPER = "supervised";

	static String PARAMETER_LABEL = "label distribution";

	/**
	 * Category names in the order the label-distribution parameter offers them; the parameter
	 * returns the chosen position, which is compared against the index constants below.
	 */
	static String[] label = { "Beta", "Gaussian", "Gompertz", "GomperzUni",
			"GompertzEmp", "Uniform", "TruncatedGomp" };

	/**
	 * Index constants into label; each must equal the position of its name in that array.
	 */
	static int BETA = 0;

	static int GAUSSIAN = 1;

	static int GOMPERTZ = 2;

	static int GOMPERTZUNI = 3;

	static int GOMPERTZEMP = 4;

	static int UNI = 5;

	static int TRUNCGOMPERTZ = 6;

	int iters = 2000;

	int numTopics = 4;

	double alpha = 0.25;

	double beta = 0.1;

	static String PARAMETER_DFR = "dfr";

	static String PARAMETER_PATH = "path";

	/**
	 * File prefix for every dfr output; doWork guarantees it ends in a separator unless it is
	 * empty, because file names are appended to it directly.
	 */
	String path = "/home/analyst/work/Datasets/ResultData/acl2015/";

	int seed = 1992;

	boolean locSeed = false;

	private final InputPort input = getInputPorts().createPort(
			"example set of documents as Bag-of-Words vectors with term occurrences");

	private final InputPort inputTest = getInputPorts()
			.createPort(
					"example set of documents as Bag-of-Words vectors with term occurrences to be classified. (optional)");

	private final InputPort inputGroup = getInputPorts().createPort(
			"example set of groups for each document (optional)");

	private final InputPort inputText = getInputPorts().createPort(
			"example set of the text from each document (optional)");

	private final InputPort inputLabels = getInputPorts().createPort(
			"example set containing labels for each document (deprecated)");

	private final InputPort inputSources = getInputPorts().createPort(
			"example set indicating sources from the documents (deprecated)");

	private final OutputPort outputWordsProbs = getOutputPorts()
			.createPort(
					"example set of word distributions for the topics");

	private final OutputPort outputDocs = getOutputPorts().createPort(
			"example set of topic distributions for the documents");

	private final OutputPort outputWordsCounts = getOutputPorts().createPort(
			"example set of word topics assignments");

	private final OutputPort outputTopicCounts = getOutputPorts().createPort(
			"example set of counts of topics");

	private final OutputPort outputPi = getOutputPorts()
			.createPort(
					"example set of estimited Beta parameters, if labels are Beta distributed");

	private OutputPort modelOutput = getOutputPorts().createPort("cluster model");

	public LDAOperator(OperatorDescription description) {
		super(description);
		// Declares ClusterModel meta data on the model port so downstream operators see that type
		// at design time.
		getTransformer().addRule(
				new GenerateNewMDRule(modelOutput,
						new MetaData(ClusterModel.class)));
	}

	/**
	 * Reads the parameters, tokenises the inputs, selects and runs one sampler, optionally writes
	 * dfr files, and finally delivers the document, word-probability, word-count and topic-count
	 * tables in that order.
	 */
	public void doWork() throws OperatorException {

		// These two keys come from the random-generator parameters that getParameterTypes appends,
		// not from constants of this class.
		locSeed = getParameterAsBoolean("use_local_random_seed");
		seed = getParameterAsInt("local_random_seed");

		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		beta = getParameterAsDouble(PARAMETER_BETA);
		path = getParameter(PARAMETER_PATH);
		// Makes later concatenation produce a file inside the directory: "out" becomes "out/" on a
		// slash system. An empty path stays empty, so files land in the working directory.
		if (!path.isEmpty() && !path.endsWith("/") && !path.endsWith(File.separator))
			path += File.separator;

		boolean supervised = getParameterAsBoolean(PARAMETER_SUPER);

		TIntArrayList wordToken = new TIntArrayList();
		TIntArrayList docToken = new TIntArrayList();
		int numWords = 0;

		// possibly we find labels in the examples -> are these realvalued or
		// times
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		// Attributes are taken from the first example, so at least one training document is
		// required.
		Example ex = exampleSet.getExample(0);
		Attributes attr = (Attributes) ex.getAttributes();

		// Vocabulary size is the attribute count; a word's id is its position in attribute
		// iteration order, and words[id] holds its name.
		numWords = attr.size();
		String[] words = new String[numWords];

		double[] labels = null;
		// The labels array exists only when the training set has a label attribute, and its
		// presence later steers sampler selection.
		if (attr.getLabel() != null)
			labels = new double[exampleSet.size()];
		int[] doc_lengths = new int[exampleSet.size()];

		TIntArrayList[] documentTokens = new TIntArrayList[exampleSet.size()];
		String[] texts = new String[exampleSet.size()];
		boolean containsTexts = false;
		// Each occurrence becomes one token: a count of 3 for word 5 in document 2 appends (2,5)
		// three times. Counts are truncated to int, so 2.7 yields 2 tokens and 0.5 yields none.
		for (int i = 0; i < exampleSet.size(); i++) {
			documentTokens[i] = new TIntArrayList();
			int docId = i;

			ex = exampleSet.getExample(i);
			attr = (Attributes) ex.getAttributes();

			if (attr.getLabel() != null)
				labels[i] = (double) ex.getLabel();
			if (attr.getSpecial("text") != null) {
				texts[i] = ex.getNominalValue(attr.getSpecial("text"));
				containsTexts = true;
			}
			int nextAtt = 0;
			int j = 0;
			for (Attribute att : attr) {
				words[j] = att.getName();
				int wordId = j;
				j++;
				double frequ = 0;
				if ((frequ = ex.getValue(att)) != 0.0d) {
					for (int k = 0; k < (int) frequ; k++) {
						doc_lengths[i]++;
						docToken.add(docId);
						wordToken.add(wordId);
						// j was already incremented, so j - 1 equals wordId; documentTokens keeps
						// each training document's word ids for the time-trend output later.
						documentTokens[i].add(j - 1);
					}
				}
			}
		}
		// Number of training documents, handed to SamplersSLDA as start_test; test tokens are
		// appended after all training tokens, with document ids from trainSize on.
		int trainSize = exampleSet.size();
		// The first trainTokens entries of both token lists belong to training documents, which
		// the slices below rely on.
		int trainTokens = docToken.size();
		ExampleSet test = inputTest.getDataOrNull(ExampleSet.class);
		int numDocs = trainSize + (test == null ? 0 : test.size());
		// Extends the length array with zeros for test documents, which the loop below then fills
		// at index trainSize + i.
		doc_lengths = Arrays.copyOf(doc_lengths, numDocs);
		if (test != null) {
			for (int i = 0; i < test.size(); i++) {

				int docId = trainSize + i;

				ex = test.getExample(i);
				attr = (Attributes) ex.getAttributes();

				// Test word ids come from attribute position too, so the test set must list the
				// same attributes in the same order as the training set.
				int j = 0;
				for (Attribute att : attr) {
					words[j] = att.getName();
					int wordId = j;
					j++;
					double frequ = 0;
					if ((frequ = ex.getValue(att)) != 0.0d) {
						for (int k = 0; k < (int) frequ; k++) {
							doc_lengths[docId]++;
							docToken.add(docId);
							wordToken.add(wordId);
						}
					}
				}
			}
		}

		// possibly we find labels in a seperate example set -> are these
		// realvalued or times
		ExampleSet exampleSet2 = inputLabels.getDataOrNull(ExampleSet.class);

		// The deprecated labels port supplies one "date" value per document as times, plus
		// optional geoX/geoY special attributes.
		double[] times = null;
		double[][] geos = null;

		boolean containsX = false, containsY = false;
		if (exampleSet2 != null) {
			geos = new double[exampleSet2.size()][2];
			times = new double[exampleSet2.size()];
			ex = exampleSet2.getExample(0);
			attr = (Attributes) ex.getAttributes();

			for (int i = 0; i < exampleSet2.size(); i++) {
				ex = exampleSet2.getExample(i);
				times[i] = ex.getValue(attr.get("date")) ;

				if (attr.getSpecial("geoX") != null) {
					geos[i][0] = ex.getValue(attr.getSpecial("geoX")) ;
					containsX = true;
				}
				if (attr.getSpecial("geoY") != null) {
					geos[i][1] = ex.getValue(attr.getSpecial("geoY")) ;
					containsY = true;
				}

			}

		}

		// possibly we find source given in an example set
		ExampleSet exampleSet3 = inputSources.getDataOrNull(ExampleSet.class);

		// Gives each distinct source a 1-based id, using only the text before the first colon:
		// "news:42" and "news:7" both map to "news" and share one id.
		int[] UniqueDocIds = null;
		if (exampleSet3 != null) {

			UniqueDocIds = new int[exampleSet3.size()];

			ex = exampleSet3.getExample(0);
			attr = (Attributes) ex.getAttributes();

			HashMap<String, Integer> map = new HashMap<String, Integer>();

			int id = 0;
			String next;
			for (int i = 0; i < exampleSet3.size(); i++) {
				ex = exampleSet3.getExample(i);

				next = ex.getNominalValue(attr.get("source"));
				if (next.contains(":")) {
					next = next.substring(0, next.indexOf(":"));
				}
				if (map.containsKey(next)) {
					UniqueDocIds[i] = (int) map.get(next);
				} else {
					// Incremented before use, so the first source gets id 1.
					id++;
					UniqueDocIds[i] = id;
					map.put(next, id);
				}

			}

		}

		Random r = new Random();

		SamplersLDA sampler = null;
		// The time samplers model the training documents only, as test documents have no times.
		int[] trainDocs = docToken.toArray(0, trainTokens);
		int[] trainWords = wordToken.toArray(0, trainTokens);

		// Position in label, so it compares against BETA through TRUNCGOMPERTZ.
		int l = getParameterAsInt(PARAMETER_LABEL);

		// With supervision, UNI picks SamplersUniformTLDA, GOMPERTZUNI and GOMPERTZEMP pick
		// SamplersGBTLDA, BETA picks SamplersDTLDA, GOMPERTZ picks SamplersGTLDA, and the
		// remaining categories pick SamplersSLDA. In each branch the label attribute wins over
		// timestamps from the deprecated port.
		if (supervised) {

			if (l == UNI) {
				// labels are given by labels
				if (labels != null) {
					// Overwriting times lets the later time-trend output use the labels as the
					// time values.
					times = labels;
					sampler = new SamplersUniformTLDA();
					((SamplersUniformTLDA) sampler).init(trainDocs,
							trainWords, times, UniqueDocIds,
							numTopics, numWords, exampleSet.size(), iters,
							beta, alpha, locSeed, seed);
					// labels are given by timestamps
				} else if (exampleSet2 != null) {
					sampler = new SamplersUniformTLDA();
					((SamplersUniformTLDA) sampler).init(trainDocs,
							trainWords, times, UniqueDocIds,
							numTopics, numWords, exampleSet.size(), iters,
							beta, alpha, locSeed, seed);
				}

			} else {

				if (l == GOMPERTZUNI || l == GOMPERTZEMP) {
					// labels are given by labels
					if (labels != null) {
						times = labels;
						sampler = new SamplersGBTLDA();
						((SamplersGBTLDA) sampler).init(trainDocs,
								trainWords, times, UniqueDocIds,
								numTopics, numWords, exampleSet.size(), iters,
								beta, alpha, locSeed, seed);

						// Set after init, so the empirical variant only differs from the uniform
						// Gompertz setup in this flag.
						if (l == GOMPERTZEMP)
							((SamplersGBTLDA) sampler).emp = true;
						// labels are given by timestamps
					} else if (exampleSet2 != null) {
						sampler = new SamplersGBTLDA();
						((SamplersGBTLDA) sampler).init(trainDocs,
								trainWords, times, UniqueDocIds,
								numTopics, numWords, exampleSet.size(), iters,
								beta, alpha, locSeed, seed);
						if (l == GOMPERTZEMP)
							((SamplersGBTLDA) sampler).emp = true;
					}

				} else {
					if (l == BETA) {
						// labels are given by labels
						if (labels != null) {
							times = labels;

							sampler = new SamplersDTLDA();
							((SamplersDTLDA) sampler).init(trainDocs,
									trainWords, times, UniqueDocIds,
									numTopics, numWords, exampleSet.size(),
									iters, beta, alpha, locSeed, seed);
							// labels are given by timestamps
						} else if (exampleSet2 != null) {
							sampler = new SamplersDTLDA();
							((SamplersDTLDA) sampler).init(trainDocs,
									trainWords, times, UniqueDocIds,
									numTopics, numWords, exampleSet.size(),
									iters, beta, alpha, locSeed, seed);
							// no labels
						} else {
							// With neither labels nor timestamps, an ordinary LDA over all tokens,
							// test documents included, is used.
							sampler = new SamplersLDA();
							sampler.init(docToken.toArray(),
									wordToken.toArray(), numTopics, numWords,
									numDocs, iters, beta, alpha,
									locSeed, seed);
						}

					} else if (l == GOMPERTZ) {
						// labels are given by labels
						if (labels != null) {
							times = labels;

							sampler = new SamplersGTLDA();
							((SamplersGTLDA) sampler).init(trainDocs,
									trainWords, times, UniqueDocIds,
									numTopics, numWords, exampleSet.size(),
									iters, beta, alpha, locSeed, seed);
							// labels are given by timestamps
						} else if (exampleSet2 != null) {
							sampler = new SamplersGTLDA();
							((SamplersGTLDA) sampler).init(trainDocs,
									trainWords, times, UniqueDocIds,
									numTopics, numWords, exampleSet.size(),
									iters, beta, alpha, locSeed, seed);
							// no labels
						} else {
							sampler = new SamplersLDA();
							sampler.init(docToken.toArray(),
									wordToken.toArray(), numTopics, numWords,
									numDocs, iters, beta, alpha,
									locSeed, seed);
						}

					} else {

						// labels are given by labels
						if (labels != null) {
							// SLDA samples all documents, test ones included, so it receives the
							// full token lists and numDocs.
							sampler = new SamplersSLDA();
							// Test documents get no label; only their predictions are read.
							labels = Arrays.copyOf(labels, numDocs);
							((SamplersSLDA) sampler).start_test = trainSize;
							((SamplersSLDA) sampler).init(
									docToken.toArray(),
									wordToken.toArray(), numTopics,
									numWords, numDocs, iters,
									beta, alpha, labels, doc_lengths,
									locSeed, seed);

							// labels are given by timestamps
						} else if (exampleSet2 != null) {
							sampler = new SamplersSLDA();
							// Timestamps become regression labels here, zero-padded to numDocs
							// like the label case.
							labels = Arrays.copyOf(times, numDocs);
							((SamplersSLDA) sampler).start_test = trainSize;
							((SamplersSLDA) sampler).init(
									docToken.toArray(),
									wordToken.toArray(), numTopics,
									numWords, numDocs, iters,
									beta, alpha, labels, doc_lengths,
									locSeed, seed);
						} else {
							sampler = new SamplersLDA();
							sampler.init(docToken.toArray(),
									wordToken.toArray(), numTopics,
									numWords, numDocs, iters,
									beta, alpha, locSeed, seed);

						}

					}
				}
			}

		} else {
			sampler = new SamplersLDA();
			sampler.init(docToken.toArray(), wordToken.toArray(), numTopics,
					numWords, numDocs, iters, beta, alpha, locSeed,
					seed);
		}

		// Reached when the UNI or Gompertz-uniform branches found neither labels nor timestamps;
		// it falls back to plain LDA.
		if (sampler == null) {
			sampler = new SamplersLDA();
			sampler.init(docToken.toArray(), wordToken.toArray(), numTopics,
					numWords, numDocs, iters, beta, alpha, locSeed,
					seed);
		}

		// Runs the number of iterations given to init; every result read below comes from the
		// sampler's state after this call.
		sampler.GibbsSampling();

		boolean dfr = getParameterAsBoolean(PARAMETER_DFR);

		// ****************************************
		// write beta parameters out for visualization
		// ****************************************
		if (((exampleSet2 != null && l != GAUSSIAN && l != TRUNCGOMPERTZ) || ((labels != null
				&& l == BETA)
				|| (labels != null && l == GOMPERTZ)
				|| (labels != null && l == GOMPERTZUNI)
				|| (labels != null && l == UNI) || (labels != null && l == GOMPERTZEMP)))
				&& supervised) {

			double[][] pi = null;
			// These categories read per-topic parameters and test statistics through
			// SamplersGTLDA; BETA reads them through SamplersDTLDA.
			if (l == GOMPERTZ || l == GOMPERTZUNI || l == UNI
					|| l == GOMPERTZEMP) {
				pi = ((SamplersGTLDA) sampler).getPi();
				if (dfr) {
					// Writes pValues.txt, each row of the statistics matrix as its values followed
					// by ", ".
					double[][] stats = ((SamplersGTLDA) sampler).testStatistics;

					BufferedWriter bw = null;
					try {
						bw = new BufferedWriter(new FileWriter(path
								+ "pValues.txt"));
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					String lines = "";
					// If the file could not be opened, bw stays null and the loop writes nothing.
					for (int i = 0; bw != null && i < stats.length; i++) {
						lines = "";
						for (int j = 0; j < stats[i].length; j++) {

							lines += stats[i][j] + ", ";
						}
						try {
							bw.write(lines);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						if (bw != null)
							bw.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} else {
				pi = ((SamplersDTLDA) sampler).getPi();
				for (int i = 0; i < pi.length; i++)
					for (int j = 0; j < pi[i].length; j++) {

					}
			}

			// One row per topic: 1-based topic number and the two fitted parameters pi[i][0] and
			// pi[i][1], delivered on the Pi port.
			List<Attribute> attributeList = new ArrayList<Attribute>();
			attributeList.add(AttributeFactory.createAttribute("Topic",
					Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute("alpha",
					Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute("beta",
					Ontology.NUMERICAL));

			MemoryExampleTable table = new MemoryExampleTable(attributeList);
			DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

			for (int i = 0; i < pi.length; i++) {
				DataRow row = factory.create(table.getNumberOfAttributes());
				row.set(attributeList.get(0), i + 1);
				row.set(attributeList.get(1), pi[i][0]);
				row.set(attributeList.get(2), pi[i][1]);

				table.addDataRow(row);
			}

			ExampleSet set = new SimpleExampleSet(table);
			outputPi.deliver(set);

			if (dfr) {
				TDoubleArrayList[] assigned = null;
				if (l == GOMPERTZ || l == GOMPERTZUNI || l == UNI
						|| l == GOMPERTZEMP) {
					// Holds the time values assigned to each topic; the loops below index it by
					// topic.
					assigned = ((SamplersGTLDA) sampler).getAssignedTimes();
				} else {
					assigned = ((SamplersDTLDA) sampler).getAssignedTimes();

				}

				try {

					// Total number of assigned tokens per time value across all topics, the
					// denominator for the percentages below.
					TDoubleIntHashMap timeToCounts = new TDoubleIntHashMap();
					for (int i = 0; i < assigned.length; i++) {

						for (int j = 0; j < assigned[i].size(); j++) {
							double time = assigned[i].get(j);
							TIntArrayList list = documentTokens[i];
							int count = 1;
							if (timeToCounts.contains(time)) {
								count += timeToCounts.get(time);
							}
							timeToCounts.put(time, count);
						}
					}

					TDoubleIntHashMap[] timeToCountsAll = new TDoubleIntHashMap[numTopics];
					for (int t = 0; t < numTopics; t++) {
						timeToCountsAll[t] = new TDoubleIntHashMap();
					}

					// For topic i, counts assigned tokens per time and writes file
					// t{i+1}times.txt.
					for (int i = 0; i < assigned.length; i++) {

						for (int j = 0; j < assigned[i].size(); j++) {
							double nextTime = assigned[i].get(j);
							int count = 1;
							if (timeToCountsAll[i].contains(nextTime)) {
								count += timeToCountsAll[i].get(nextTime);
							}
							timeToCountsAll[i].put(nextTime, count);
						}

						BufferedWriter bw = new BufferedWriter(
								new FileWriter(path + "t" + (i + 1)
										+ "times.txt"));

						String lines = "";
						double time = 0;
						for (double vt : timeToCountsAll[i].keys()) {
							time = vt;
							int locCount = timeToCountsAll[i].get(time);
							int count = timeToCounts.get(time);
							// Percentage of that time's tokens that fall in this topic, truncated:
							// 3 of 10 gives 30 lines "topic,s,time". It is raised to 1 when it
							// rounds to 0, so 1 of 300 still writes one line.
							int pr = (int) ((100 * (locCount * 1.0)) / count);
							if (pr == 0) {
								pr = 1;
							}
							for (int s = 0; s < pr; s++) {
								lines = (i + 1) + "," + (s + 1) + "," + time
										+ "\n";
								bw.write(lines);
							}

						}
						bw.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		// Indexed [topic][document], as the table loop below reads it.
		double[][] probs = sampler.documentDistribution();

		if (dfr) {
			// Writes dt.json and its zip.
			writeDT(probs);
		}

		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Doc",
				Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic",
				Ontology.NUMERICAL));
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_" + i,
					Ontology.NUMERICAL));
		}

		double[] preds = null;
		// Only SamplersSLDA predicts labels; the time samplers that extend it take the labels as
		// times and predict nothing.
		if (labels != null && supervised && sampler.getClass() == SamplersSLDA.class) {
			attributeList.add(AttributeFactory.createAttribute("Label",
					Ontology.NOMINAL));
			attributeList.add(AttributeFactory.createAttribute("Prediction",
					Ontology.NOMINAL));
			preds = ((SamplersSLDA) sampler).getPredictions();
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		// Rows cover training documents only. Doc is 1-based, and Topic is the first topic with
		// the highest probability (strict > keeps the earlier topic on ties). It stays -1 if every
		// probability is 0.
		for (int i = 0; i < exampleSet.size(); i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), i + 1);
			int top = -1;
			double max = 0.0;
			for (int j = 0; j < numTopics; j++) {
				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(2 + j), probs[j][i]);
			}
			row.set(attributeList.get(1), top);
			if (preds != null) {
				// Label and prediction are stored as nominal text of the double, so 1.0 becomes
				// the category "1.0".
				row.set(attributeList.get(attributeList.size() - 2), attributeList.get(attributeList.size() - 2).getMapping()
						.mapString(labels[i] + ""));
				row.set(attributeList.get(attributeList.size() - 1), attributeList.get(attributeList.size() - 1).getMapping()
						.mapString(preds[i] + ""));
			}

		}

		ExampleSet set = new SimpleExampleSet(table);
		outputDocs.deliver(set);

		// get word distributions
		probs = sampler.wordDistribution();
		int[][] wt = sampler.getWordTopicCounts();

		if (dfr) {
			// Writes tw.json with each topic's top weighted words.
			writeTW(words, probs, alpha);

			// Time-trend files need a supervised time-style category and a time value per training
			// document.
			if (supervised
					&& (l == GOMPERTZ || l == GOMPERTZUNI || l == UNI
							|| l == BETA || l == GOMPERTZEMP) && times != null) {
				// Total tokens per time value over all training documents: documents at 2010 with
				// 50 and 30 tokens give 80.
				TDoubleIntHashMap timeToCounts = new TDoubleIntHashMap();
				for (int i = 0; i < documentTokens.length; i++) {
					double time = times[i];
					TIntArrayList list = documentTokens[i];
					int count = 0;
					for (int s = 0; s < list.size(); s++) {
						count++;
					}
					if (timeToCounts.contains(time)) {
						count += timeToCounts.get(time);
					}
					timeToCounts.put(time, count);
				}

				// Also writes topWords.txt; only the first two of the ten returned ids per topic
				// are used below.
				int[][] top2 = writeTopWords2(words, probs);

				TDoubleArrayList[] temps = new TDoubleArrayList[numTopics];
				TDoubleIntHashMap[] timeToCountsAll = new TDoubleIntHashMap[numTopics];
				for (int t = 0; t < numTopics; t++) {
					temps[t] = new TDoubleArrayList();
					timeToCountsAll[t] = new TDoubleIntHashMap();
				}

				double nextTime = 0;
				// Without texts, a document counts for topic t if its tokens contain either top
				// word. With texts, the raw text must contain both words as substrings.
				if (!containsTexts) {
					for (int i = 0; i < documentTokens.length; i++) {
						TIntArrayList list = documentTokens[i];
						for (int t = 0; t < numTopics; t++) {
							if (list.contains(top2[t][0])
									|| list.contains(top2[t][1])) {
								nextTime = times[i];
								int count = 0;
								for (int s = 0; s < list.size(); s++) {
									count++;
								}
								if (timeToCountsAll[t].contains(nextTime)) {
									count += timeToCountsAll[t].get(nextTime);
								}
								timeToCountsAll[t].put(nextTime, count);
							}
						}
					}

					for (int t = 0; t < numTopics; t++) {
						double time = 0;
						for (double vt : timeToCountsAll[t].keys()) {
							time = vt;
							int locCount = timeToCountsAll[t].get(time);
							int count = timeToCounts.get(time);
							// Share of that time's tokens in matching documents, as a truncated
							// percentage with a minimum of 1: 20 of 80 tokens adds the time 25
							// times to temps[t].
							int pr = (int) ((100 * (locCount * 1.0)) / count);
							if (pr == 0) {
								pr = 1;
							}
							for (int s = 0; s < pr; s++) {
								temps[t].add(time);
							}

						}

					}

				} else {
					for (int i = 0; i < texts.length; i++) {
						String tt = texts[i];
						TIntArrayList list = documentTokens[i];
						for (int t = 0; t < numTopics; t++) {
							if (tt.contains(words[top2[t][0]])
									&& tt.contains(words[top2[t][1]])) {
								nextTime = times[i];
								int count = 0;
								for (int s = 0; s < list.size(); s++) {
									count++;
								}
								if (timeToCountsAll[t].contains(nextTime)) {
									count += timeToCountsAll[t].get(nextTime);

								}
								timeToCountsAll[t].put(nextTime, count);
							}
						}
					}

					for (int t = 0; t < numTopics; t++) {
						double time = 0;
						for (double vt : timeToCountsAll[t].keys()) {
							time = vt;
							int locCount = timeToCountsAll[t].get(time);
							int count = timeToCounts.get(time);
							int pr = (int) ((100 * (locCount * 1.0)) / count);
							if (pr == 0) {
								pr = 1;
							}
							for (int s = 0; s < pr; s++) {
								temps[t].add(time);
							}

						}

					}
				}

				BufferedWriter bw = null;
				try {
					for (int t = 0; t < numTopics; t++) {
						// The file name joins the topic number and its two top words, so word text
						// appears in the file name unchanged.
						bw = new BufferedWriter(new FileWriter(path + "t"
								+ (t + 1) + words[top2[t][0]]
								+ words[top2[t][1]] + "times.txt"));
						String lines = "";
						for (int j = 0; j < temps[t].size(); j++) {
							lines = (t + 1) + "," + (j + 1) + ","
									+ temps[t].get(j) + "\n";
							bw.write(lines);
						}
						bw.close();

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Without time data, only the ranked top-word list is written.
				writeTopWords(words, probs);
			}

		}

		// Word-probability table: Word as nominal text, 1-based Word_id, Topic as the first most
		// probable topic (-1 if all are 0), then one probability column per topic.
		attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Word",
				Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id",
				Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic",
				Ontology.NUMERICAL));
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_" + i,
					Ontology.NUMERICAL));
		}

		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		for (int i = 0; i < numWords; i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);

			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i + 1);
			int top = -1;
			double max = 0.0;
			for (int j = 0; j < numTopics; j++) {
				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(3 + j), probs[j][i]);
			}
			row.set(attributeList.get(2), top);

		}

		set = new SimpleExampleSet(table);
		outputWordsProbs.deliver(set);

		// Same layout without the Topic column, filled with the raw counts from wt.
		attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Word",
				Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id",
				Ontology.NUMERICAL));
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_" + i,
					Ontology.NUMERICAL));
		}

		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		for (int i = 0; i < numWords; i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);

			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i + 1);
			int top = -1;
			double max = 0.0;
			for (int j = 0; j < numTopics; j++) {
				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(2 + j), (double) wt[j][i]);
			}

		}

		set = new SimpleExampleSet(table);
		outputWordsCounts.deliver(set);

		// get topic distributions
		int[] t = sampler.getTopicCounts();

		attributeList = new ArrayList<Attribute>();
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_" + i,
					Ontology.NUMERICAL));
		}

		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		DataRow row = factory.create(table.getNumberOfAttributes());
		for (int j = 0; j < numTopics; j++) {

			row.set(attributeList.get(j), (double) t[j]);

		}
		table.addDataRow(row);

		set = new SimpleExampleSet(table);
		outputTopicCounts.deliver(set);

	}

	/**
	 * Prints one JSON-like object to standard output: i lists the topics, p the positions 0..n-1,
	 * and x the weights, times 1000 truncated from the second entry on. For topics {3,1} and pr
	 * {0.5,0.25} it prints {"i":[3,1],"p":[0,1],"x":[0.5,250]}.
	 */
	public void writeDT(int[] topics, double[] pr) {
		String r = "{";
		String i = "\"i\":[" + topics[0];
		String p = "\"p\":[0";
		String x = "\"x\":[" + pr[0];
		for (int d = 1; d < topics.length; d++) {

			i = i + "," + topics[d];
			p = p + "," + d;
			x = x + "," + ((int) (pr[d] * 1000));

		}
		r = r + i + "]," + p + "]," + x + "]}";
		System.out.println(r);

	}

	/**
	 * Transposes the [topic][document] matrix to [document][topic] and stores integer percentages
	 * (0.456 becomes 45). It converts the result to compressed sparse column form, so columns are
	 * topics, and writes the i, p and x arrays to dt.json plus a zip.
	 */
	public void writeDT(double[][] td) {

		double[][] dt = new double[td[0].length][td.length];
		for (int i = 0; i < dt.length; i++) {
			for (int j = 0; j < dt[i].length; j++) {
				dt[i][j] = (int) (100 * td[j][i]);
			}
		}

		// transform to ccs matrix
		CCSMatrix matrix = CCSMatrix.from2DArray(dt);
		int[] colPointers = matrix.columnPointers;
		int[] rowIndices = matrix.rowIndices;
		double[] values = matrix.values;

		String file = path + "dt.json";
		StringBuilder res = new StringBuilder(rowIndices.length
				+ colPointers.length + values.length);
		res.append('{');

		// The first element of each array is appended before its loop, so all three arrays must be
		// nonempty.
		res.append("\"i\": [" + rowIndices[0] + " ");
		for (int ind = 1; ind < rowIndices.length; ind++) {
			res.append(", " + rowIndices[ind]);
		}
		res.append("],");

		res.append("\"p\": [" + colPointers[0] + " ");
		for (int poi = 1; poi < colPointers.length; poi++) {
			res.append(", " + colPointers[poi]);
		}
		res.append("],");

		res.append("\"x\": [" + (int) values[0] + " ");
		for (int val = 1; val < values.length; val++) {
			res.append(", " + (int) values[val]);
		}
		res.append("]}");

		writeAndZip(res.toString(), file);

	}
	
	/**
	 * Produces the same dt.json text as writeDT, but assembles the three arrays with string
	 * concatenation.
	 */
	public void writeDT2(double[][] td) {

		double[][] dt = new double[td[0].length][td.length];
		for (int i = 0; i < dt.length; i++) {
			for (int j = 0; j < dt[i].length; j++) {
				dt[i][j] = (int) (100 * td[j][i]);
			}
		}

		// transform to ccs matrix
		CCSMatrix matrix = CCSMatrix.from2DArray(dt);
		int[] colPointers = matrix.columnPointers;
		int[] rowIndices = matrix.rowIndices;
		double[] values = matrix.values;

		String file = path + "dt.json";
		StringBuilder res = new StringBuilder(rowIndices.length
				+ colPointers.length + values.length);
		res.append('{');

		String r = "{";
		String i = "\"i\": [" + rowIndices[0] + " ";
		for (int ind = 1; ind < rowIndices.length; ind++) {
			i += ", " + rowIndices[ind];
		}

		String p = "\"p\": [" + colPointers[0] + " ";
		for (int poi = 1; poi < colPointers.length; poi++) {
			p += ", " + colPointers[poi];
		}

		String x = "\"x\": [" + (int) values[0] + " ";
		for (int val = 1; val < values.length; val++) {
			x += ", " + (int) values[val];
		}
		r = r + i + "]," + p + "]," + x + "]}";

		writeAndZip(r, file);

	}

	/**
	 * Number of ranked words written per topic by writeTopWords, writeTopWords2 and writeTW.
	 */
	int topK = 40;

	/**
	 * Writes the string to the file as UTF-8, then stores a copy in file.zip as one entry named
	 * after the text following the last '/'. If the file cannot be opened, it returns before
	 * zipping.
	 */
	public void writeAndZip(String r, String file) {

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), "UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		try {
			bw.write(r);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(file + ".zip");
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[2048];

			FileInputStream fi = new FileInputStream(file);
			origin = new BufferedInputStream(fi, 2048);
			ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/")
					+ 1, file.length()));
			out.putNextEntry(entry);
			int count;

			// Copies in 2048-byte chunks until read returns -1 at end of file.
			while ((count = origin.read(data, 0, 2048)) != -1) {
				out.write(data, 0, count);
			}

			origin.close();

			out.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ranks words by descending weight, so 0.3 sorts before 0.1. Equal weights order in reverse
	 * alphabetical order because the string comparison is negated, so "pear" precedes "apple".
	 */
	class Word implements Comparable<Word> {
		public String word = "";

		public double weight = 0;

		public int id = -1;

		@Override
		public int compareTo(Word o) {
			if (weight == o.weight)
				return -word.compareTo(o.word);
			return weight < o.weight ? 1 : -1;
		}

		@Override
		public String toString() {
			return word + "," + weight;
		}

	}

	/**
	 * Sorts each topic's words with Word ordering and temporarily redirects System.out to
	 * topWords.txt. It prints up to topK rows, where row i lists "t,word,weight," for every
	 * topic's i-th ranked word. If the file can't be opened, the rows go to the original output
	 * and the failing close is swallowed.
	 */
	public void writeTopWords(String[] words, double[][] tw) {
		// get top 40 words for each topic
		Word[][] myWords = new Word[tw.length][tw[0].length];
		for (int t = 0; t < tw.length; t++) {
			for (int i = 0; i < tw[t].length; i++) {
				Word w = new Word();
				w.id = i;
				w.weight = tw[t][i];
				w.word = words[i];
				myWords[t][i] = w;
			}
		}
		for (int t = 0; t < tw.length; t++) {
			Word[] tmp = myWords[t];
			Arrays.sort(tmp);
		}
		PrintStream stdout = System.out;
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(path + "topWords.txt",
					false), true, "UTF-8");
			System.setOut(ps);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < topK && i < words.length; i++) {
			String next = "";
			for (int t = 0; t < tw.length; t++) {
				next += t + "," + myWords[t][i].toString() + ",";
			}
			System.out.println(next);
		}
		try {
			ps.close();
		} catch (Exception es) {
		}
		// Restores the previous standard output so later prints no longer reach the file.
		System.setOut(stdout);

	}
	
	/**
	 * Writes the same topWords.txt as writeTopWords and returns the ten highest-ranked word ids
	 * per topic, which requires at least ten words.
	 */
	public int[][] writeTopWords2(String[] words, double[][] tw) {
		// writes the top words of each topic and returns the ids of the top 10
		
		int[][] res = new int[tw.length][10];
		Word[][] myWords = new Word[tw.length][tw[0].length];
		for (int t = 0; t < tw.length; t++) {
			for (int i = 0; i < tw[t].length; i++) {
				Word w = new Word();
				w.id = i;
				w.weight = tw[t][i];
				w.word = words[i];
				myWords[t][i] = w;
			}
		}
		for (int t = 0; t < tw.length; t++) {
			Word[] tmp = myWords[t];
			Arrays.sort(tmp);
			res[t][0] = tmp[0].id;
			res[t][1] = tmp[1].id;
			res[t][2] = tmp[2].id;
			res[t][3] = tmp[3].id;
			res[t][4] = tmp[4].id;
			res[t][5] = tmp[5].id;
			res[t][6] = tmp[6].id;
			res[t][7] = tmp[7].id;
			res[t][8] = tmp[8].id;
			res[t][9] = tmp[9].id;
		}
		PrintStream stdout = System.out;
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(path + "topWords.txt",
					false), true, "UTF-8");
			System.setOut(ps);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < topK && i < words.length; i++) {
			String next = "";
			for (int t = 0; t < tw.length; t++) {
				next += t + "," + myWords[t][i].toString() + ",";
			}
			System.out.println(next);
		}
		try {
			ps.close();
		} catch (Exception es) {
		}
		System.setOut(stdout);
		return res;

	}

	/**
	 * Builds {"alpha":[a,...],"tw":[{"weights":[...],"words":[...]},...]} with one alpha per topic
	 * and writes it via writeAndZip. Kept words stay in vocabulary order, not rank order.
	 */
	public void writeTW(String[] words, double[][] tw, double alpha) {

		// get top 40 words for each topic
		String twS = "\"tw\":[";
		String alphaS = "{\"alpha\":[" + alpha;

		for (int t = 1; t < tw.length; t++) {
			alphaS += "," + alpha;
		}
		for (int t = 0; t < tw.length; t++) {

			double[] w = new double[tw[t].length];
			for (int i = 0; i < tw[t].length; i++) {
				w[i] = tw[t][i];
			}

			Arrays.sort(w);
			// The topK-th largest weight; with topK or fewer words every word is kept.
			double min = w[0];
			if (topK < w.length) {
				// With 50 words and topK 40 this picks w[10], the 40th largest weight; equal
				// weights at the cut can keep more than topK words.
				min = w[w.length - topK];
			}

			String wordsS = "\"words\":[";
			String weightsS = "{\"weights\":[";
			for (int i = 0; i < tw[t].length; i++) {
				if (tw[t][i] >= min) {
					wordsS += "\"" + words[i] + "\",";
					weightsS += tw[t][i] + ",";
				}
			}
			// Drops the trailing comma; at least one word passes the threshold because min never
			// exceeds the largest weight.
			wordsS = wordsS.substring(0, wordsS.length() - 1);
			wordsS += "]}";
			weightsS = weightsS.substring(0, weightsS.length() - 1);
			weightsS += "],";

			twS += weightsS + wordsS + ",";
		}
		alphaS += "],";
		// Removes the comma after the last topic object before closing the array.
		twS = twS.substring(0, twS.length() - 1);
		String r = alphaS + twS + "]}";
		writeAndZip(r, path + "tw.json");
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The int and double bounds reject negative iterations, topics below 1 and negative
		// Dirichlet parameters before doWork runs.
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeInt(
				PARAMETER_NUMITERATIONS,
				"Number of Iterations for Gibbs Sampling. If zero, we perform variational inference.",
				0, Integer.MAX_VALUE, 2000));

		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS,
				"Number of Topics.", 1, Integer.MAX_VALUE, 5));

		types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
				"Alpha parameter for Dirichlet", 0.0d, Double.MAX_VALUE, 0.25));

		types.add(new ParameterTypeDouble(PARAMETER_BETA,
				"Beta parameter for Dirichlet", 0.0d, Double.MAX_VALUE, 0.1));

		types.add(new ParameterTypeString(PARAMETER_GROUP,
				"Attribute name for grouping the word counts."));

		types.add(new ParameterTypeBoolean(
				PARAMETER_SUPER,
				"Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ",
				false, false));

		// Default is index 1, GAUSSIAN, which sends supervised runs with labels to SamplersSLDA.
		ParameterType type = new ParameterTypeCategory(PARAMETER_LABEL,
				"Label distribution.", label, GAUSSIAN);
		type.setExpert(false);
		types.add(type);

		types.add(new ParameterTypeBoolean(PARAMETER_DFR,
				"Write results out for dfr browser", true, false));

		types.add(new ParameterTypeDirectory(PARAMETER_PATH,
				"Path for dfr files.", "/home/analyst/work/Datasets/ResultData/acl2015/"));

		// Supplies use_local_random_seed and local_random_seed, which doWork reads by those names.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}

	public static void main(String[] args) {
	}
}
