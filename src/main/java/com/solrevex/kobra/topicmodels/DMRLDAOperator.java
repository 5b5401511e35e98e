/*
 * Runs a topic model with document features. A bag-of-words example set is expanded into one
 * (document id, word id) token per counted occurrence. These tokens, the document feature matrix
 * and the parameters go to SamplersDMRLDA for Gibbs sampling. The sampler's document-topic and
 * topic-word distributions become two output example sets. Optionally, documents are grouped by a
 * nominal attribute into per-group topic shares. When the dfr parameter is set, JSON and text
 * files for a topic model browser are also written under path, each JSON file with a zipped copy.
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
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DMRLDAOperator extends Operator {

    /**
     * Parameter keys declared in getParameterTypes and read back in doWork.
     */
    static String PARAMETER_NUMITERATIONS = "iterations";
    static String PARAMETER_NUMTOPICS = "number_of_topics";
    static String PARAMETER_ALPHA = "alpha";
    static String PARAMETER_BETA = "beta";
    static String PARAMETER_GROUP = "group";
    static String PARAMETER_SIGMA = "sigma";
    static String PARAMETER_LAMBDA = "lambda";
    /**
     * These defaults are overwritten from the parameters at the start of doWork.
     */
    int iters = 2000;
    int numTopics = 4;
    double alpha = 250.0 / 1000;
    double beta = 0.1;

    static String PARAMETER_DFR = "dfr";
    static String PARAMETER_PATH = "path";
    String path = "/home/example-user/work/Datasets/ResultData/acl2015/";

    private final InputPort input = getInputPorts().createPort("example set of documents as Bag-of-Words vectors with term occurrences");
    private final InputPort inputGroup = getInputPorts().createPort("example set of groups for each document (optional)");
    private final InputPort inputDocFeatures = getInputPorts().createPort("example set containing document features");
    private final OutputPort outputWords = getOutputPorts().createPort("example set of word distributions for the topics");
    private final OutputPort outputDocs = getOutputPorts().createPort("example set of topic distributions for the documents");
    private final OutputPort outputGroups = getOutputPorts().createPort("example set of counts of topics assigned to groups");

    public DMRLDAOperator(OperatorDescription description) {
	super(description);
    }


    @Override
    public void doWork() throws OperatorException {

	boolean locSeed = getParameterAsBoolean("use_local_random_seed");
	int seed = getParameterAsInt("local_random_seed");

	iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
	numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
	alpha = getParameterAsDouble(PARAMETER_ALPHA);
	beta = getParameterAsDouble(PARAMETER_BETA);
	path = getParameterAsString(PARAMETER_PATH);
	// File names are appended directly to path, so a missing trailing '/' is added; an empty path
	// leaves files relative to the working directory.
	if (!path.isEmpty() && !path.endsWith("/")) path += "/";

	int docId;
	int wordId;

	// wordToken and docToken are parallel: entry k of each describes the same token.
	TIntArrayList wordToken = new TIntArrayList();
	TIntArrayList docToken = new TIntArrayList();
	int numWords = 0;


	ExampleSet exampleSet = input.getData(ExampleSet.class);
	Example ex = exampleSet.getExample(0);
	Attributes attr = ex.getAttributes();
	// The vocabulary size comes from the first example, and words[j] is filled by attribute
	// position, so every example must list the same attributes in the same order.
	numWords = attr.size();
	String[] words = new String[numWords];

	for(int i = 0; i < exampleSet.size(); i++) {
	    docId = i;
	    ex = exampleSet.getExample(i);
	    attr = ex.getAttributes();
	    double frequ = 0;
	    int nextAtt = 0;
	    int j = 0;
	    for(Attribute att : attr) {
		words[j] = att.getName();
		wordId = j;
		j++;
		if((frequ = ex.getValue(att)) != 0) {
		    // The count is truncated to int, so 2.7 yields 2 tokens, and values below 1 yield
		    // none.
		    for(int k = 0; k < (int) frequ; k++) {
			docToken.add(docId);
			wordToken.add(wordId);
		    }
		}
	    }
	}

	double docFeatures[][] = null;
	////////////////////////////////////////////
	/// Read Document Features Info
	////////////////////////////////////////////
	ExampleSet docFeaturesSet = inputDocFeatures.getData(ExampleSet.class);
	// Feature rows are stored in example order, so row i lines up by position with document id i
	// from the loop above.
	if(docFeaturesSet != null) {
	    ex = docFeaturesSet.getExample(0);
	    attr = ex.getAttributes();
	    docFeatures = new double[docFeaturesSet.size()][attr.size()];
	    for(int i = 0; i < docFeaturesSet.size(); i++) {
		ex = docFeaturesSet.getExample(i);
		attr = ex.getAttributes();
		int j = 0;
		for(Attribute att : attr) {
		    docFeatures[i][j] = ex.getValue(att);
		    j++;
		}
	    }
	}


	SamplersDMRLDA sampler = new SamplersDMRLDA();
	sampler.features = docFeatures;
	sampler.sigma = getParameterAsDouble(PARAMETER_SIGMA);
	sampler.lambda = getParameterAsDouble(PARAMETER_LAMBDA);
	// Reads the feature width from docFeatures, so the document feature input must not be empty.
	sampler.numFeatures = docFeatures[0].length;

	// Document ids range over 0..exampleSet.size()-1 and word ids over 0..numWords-1, matching the
	// token arrays built above.
	sampler.init(docToken.toArray(), wordToken.toArray(), numTopics, numWords, exampleSet.size(), iters, beta, alpha, locSeed, seed);
	sampler.GibbsSampling();
	// probs is indexed [topic][document], as the loops below read it.
	double[][] probs = sampler.documentDistribution();

	boolean dfr = getParameterAsBoolean(PARAMETER_DFR);
	if(dfr) {
	    writeDT(probs);
	}

	////////////////////////////////////////////
	/// Create and Write Document Topic Model
	////////////////////////////////////////////
	List<Attribute> attributeList = new ArrayList<Attribute>();
	attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
	attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
	for(int i = 0; i < numTopics; i++)
	    attributeList.add(AttributeFactory.createAttribute("Topic_" + i, Ontology.NUMERICAL));

	MemoryExampleTable table = new MemoryExampleTable(attributeList);
	DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
	for(int i = 0; i < exampleSet.size(); i++) {
	    DataRow row = factory.create(table.getNumberOfAttributes());
	    table.addDataRow(row);
	    // Doc is written 1-based, while probs uses 0-based document indices.
	    row.set(attributeList.get(0), i + 1);
	    int top = -1;
	    double max = 0;
	    // Topic becomes the index of the largest share. With shares 0.2, 0.5, 0.3 it is 1; ties
	    // keep the earlier topic because the test is strict, and it stays -1 if no share exceeds
	    // 0.
	    for(int j = 0; j < numTopics; j++) {
		if(probs[j][i] > max) {
		    max = probs[j][i];
		    top = j;
		}
		row.set(attributeList.get(2 + j), probs[j][i]);
	    }
	    row.set(attributeList.get(1), top);
	}
	ExampleSet set = new SimpleExampleSet(table);
	outputDocs.deliver(set);


	////////////////////////////////////////////
	/// Create and write Topic Word Model
	////////////////////////////////////////////
	probs = sampler.wordDistribution();
	if(dfr) {
	    writeTW(words, probs, alpha);
	    writeTopWords(words, probs);
	}


	attributeList = new ArrayList<Attribute>();
	attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
	attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
	attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
	for(int i = 0; i < numTopics; i++)
	    attributeList.add(AttributeFactory.createAttribute("Topic_" + i, Ontology.NUMERICAL));
	table = new MemoryExampleTable(attributeList);
	factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
	for(int i = 0; i < numWords; i++) {
	    DataRow row = factory.create(table.getNumberOfAttributes());
	    table.addDataRow(row);
	    // String values are stored as their index in the attribute's nominal mapping.
	    row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
	    row.set(attributeList.get(1), (int) (i + 1));
	    int top = -1;
	    double max = 0;
	    for(int j = 0; j < numTopics; j++) {
		if(probs[j][i] > max) {
		    max = probs[j][i];
		    top = j;
		}
		row.set(attributeList.get(3 + j), probs[j][i]);
	    }
	    row.set(attributeList.get(2), top);
	}
	set = new SimpleExampleSet(table);
	outputWords.deliver(set);


	////////////////////////////////////////////
	/// Group-Topic Distribution
	////////////////////////////////////////////
	String gAtt = getParameter(PARAMETER_GROUP);
	ExampleSet exGroup = inputGroup.getDataOrNull(ExampleSet.class);
	// The group table is only built when a group attribute name is given, a group example set is
	// connected, and it contains that attribute.
	if(gAtt != "" && exGroup != null && exGroup.getAttributes().get(gAtt) != null) {
	    Attribute att = exGroup.getAttributes().get(gAtt);
	    String[] groups = new String[exampleSet.size()];
	    int[] assignments = sampler.assignedTopicsToDocs();

	    TObjectIntHashMap<String> map = new TObjectIntHashMap<String>();
	    TIntObjectHashMap<int[]> map2 = new TIntObjectHashMap<int[]>();
	    // Each distinct group value gets a number starting at 1 in map, and map2 holds that
	    // number's topic counts.
	    int nextGroup = 1;
	    // Group rows are read by the same index as documents, so the group set needs at least as
	    // many rows as the document set.
	    for(int i = 0; i < exampleSet.size(); i++) {
		ex = exGroup.getExample(i);
		String next = ex.getValueAsString(att);
		if(!map.contains(next)) {
		    int[] counts = new int[numTopics];
		    // assignments holds the dominant topic of each document.
		    counts[assignments[i]] = 1;
		    map2.put(nextGroup, counts);
		    map.put(next, nextGroup);
		    nextGroup++;
		}
		else {
		    int[] counts = map2.get(map.get(next));
		    // Each document adds 1 to its group's count at its assigned topic. Group A with
		    // documents on topics 0, 0, 2 and three topics ends as [2, 0, 1].
		    counts[assignments[i]]++;
		}
	    }
	    attributeList = new ArrayList<Attribute>();
	    attributeList.add(AttributeFactory.createAttribute("Group", Ontology.STRING));
	    for(int i = 0; i < numTopics; i++)
		attributeList.add(AttributeFactory.createAttribute("Topic_" + (i + 1), Ontology.NUMERICAL));

	    table = new MemoryExampleTable(attributeList);
	    factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
	    // Rows follow the hash map's key order, not the order in which groups first appear.
	    for(int i = 0; i < map.keys().length; i++) {
		String key = (String) map.keys()[i];
		int[] counts = map2.get(map.get(key));
		DataRow row = factory.create(table.getNumberOfAttributes());
		table.addDataRow(row);
		row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(key));
		double sum = 0.0;
		for(int j = 0; j < counts.length; j++) {
		    sum += counts[j];
		}
		for(int j = 0; j < counts.length; j++) {
		    // Counts become shares of the group's document count: [2, 0, 1] gives 0.667, 0, 0.333.
		    row.set(attributeList.get(j + 1), counts[j] / sum);
		}
	    }
	    set = new SimpleExampleSet(table);
	    outputGroups.deliver(set);
	}
    }


    /**
     * Builds a JSON object with three arrays, i for topics, p for positions 0..n-1 and x for
     * values, and prints it to standard output instead of writing a file.
     */
    public void writeDT(int[] topics, double[] pr) {
	String r = "{";
	String i = "\"i\":[" + topics[0];
	String p = "\"p\":[0";
	String x = "\"x\":[" + pr[0];

	for (int d = 1; d < topics.length; d++) {

	    i += "," + topics[d];
	    p += "," + d;
	    x += "," + (int) (pr[d] * 1000);
	}
	r += i + "]," + p + "]," + x + "]}";
	System.out.println(r);
    }

    public void writeDT(double[][] td) {

	// Transposes [topic][document] into [document][topic] and truncates each probability to a
	// whole percent, so 0.456 becomes 45.
	double[][] dt = new double[td[0].length][td.length];
	for (int i = 0; i < dt.length; i++) {
	    for (int j = 0; j < dt[i].length; j++) {
		dt[i][j] = (int) (td[j][i] * 100);
	    }
	}
	com.solrevex.kobra.data.CCSMatrix ma = com.solrevex.kobra.data.CCSMatrix
		.from2DArray(dt);

	// The matrix's column pointers, row indices and values become the JSON arrays p, i and x;
	// values are cast to int.
	int[] cp = ma.columnPointers;
	int[] ri = ma.rowIndices;
	double[] v = ma.values;
	// write file for topic model browser
	String file = path + "dt.json";
	String r = "{";
	String i = "\"i\": [" + ri[0] + " ";
	for (int ind = 1; ind < ri.length; ind++) {
	    i += ", " + ri[ind];
	}
	String p = "\"p\": [" + cp[0] + " ";
	for (int poi = 1; poi < cp.length; poi++) {
	    p += ", " + cp[poi];
	}
	String x = "\"x\": [" + (int) v[0] + " ";
	for (int val = 1; val < v.length; val++) {
	    x += ", " + (int) v[val];
	}
	r += i + "]," + p + "]," + x + "]}";
	writeAndZip(r, file);
    }

    /**
     * Number of top words per topic used by both writeTopWords and writeTW.
     */
    int topK = 40;


    /**
     * Writes r to file as UTF-8, then reads the file back into file + ".zip" holding one entry
     * named by the part after the last '/'. Failures are printed, not thrown; a failed zip leaves
     * the plain file in place.
     */
    public void writeAndZip(String r, String file) {
	// try to save r into the given file
	BufferedWriter bw = null;

	try {
	    // If opening fails, nothing is written or zipped.
	    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
		    file), "UTF-8"));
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

	// zip that file
	try {
	    BufferedInputStream origin = null;
	    FileOutputStream dest = new FileOutputStream(file + ".zip");
	    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
		    dest));
	    byte data[] = new byte[2048];
	    FileInputStream fi = new FileInputStream(file);
	    origin = new BufferedInputStream(fi, 2048);

	    ZipEntry entry = new ZipEntry(file.substring(
		    file.lastIndexOf("/") + 1, file.length()));
	    out.putNextEntry(entry);
	    int count;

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
     * Orders words by descending weight; equal weights sort by reverse string order, so "b" comes
     * before "a".
     */
    class Word implements Comparable<Word> {

	public String word = "";
	public double weight = 0;
	public int id = -1;


	@Override
	public int compareTo(Word o) {

	    if (weight == o.weight)
		return -word.compareTo(o.word);
	    else
		return (weight < o.weight ? 1 : -1);

	}

	@Override
	public String toString() {
	    return "" + word + "," + weight;
	}

    }

    /**
     * Sorts each topic's words from highest to lowest weight, then writes topK lines to
     * topWords.txt. Line i lists, for every topic t, "t,word,weight," of that topic's i-th best
     * word.
     */
    public void writeTopWords(String[] words, double[][] tw) {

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
	    ps = new PrintStream(new FileOutputStream(path + "topWords.txt", false), true, "UTF-8");
	    // Output is sent to the file by redirecting System.out. If opening fails, the lines go to
	    // the original standard output, which is restored afterwards.
	    System.setOut(ps);
	} catch (UnsupportedEncodingException e1) {
	    e1.printStackTrace();
	} catch (FileNotFoundException e1) {
	    e1.printStackTrace();
	}


	// The bound on words.length stops rows from running past the smallest topic when the
	// vocabulary has fewer than topK words.
	for (int i = 0; i < topK && i < words.length; i++) {
	    String next = "";
	    for (int t = 0; t < tw.length; t++) {
		next = next + t + "," + myWords[t][i].toString() + ",";
	    }
	    System.out.println(next);
	}
	System.setOut(stdout);
	if (ps != null) {
	    ps.close();
	}
    }




    /**
     * Builds a JSON object with an alpha array holding one copy of alpha per topic and a tw array.
     * Each tw entry holds a topic's top weights and words in vocabulary order, and the result is
     * saved as tw.json plus a zip.
     */
    public void writeTW(String[] words, double[][] tw, double alpha) {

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
	    int k = topK;
	    if (topK >= w.length)
	    {
		k = w.length;
	    }
	    // min is the k-th largest weight: with 100 words and topK 40, the sorted array gives
	    // w[60]. Ties at min can let more than k words through.
	    double min = w[w.length - k];
	    String wordsS = "\"words\":[";
	    String weightsS = "{\"weights\":[";
	    for (int i = 0; i < tw[t].length; i++) {
		if (tw[t][i] >= min) {
		    wordsS += "\"" + words[i] + "\",";
		    weightsS += tw[t][i] + ",";
		}
	    }
	    // Removes the trailing comma left by the loop before closing each array.
	    wordsS = wordsS.substring(0, wordsS.length() - 1);
	    wordsS += "]}";
	    weightsS = weightsS.substring(0, weightsS.length() - 1);
	    weightsS += "],";
	    twS += weightsS + wordsS + ",";
	}

	alphaS += "],";
	twS = twS.substring(0, twS.length() - 1);
	String r = alphaS + twS + "]}";

	writeAndZip(r, path + "tw.json");
    }


    @Override
    public List<ParameterType> getParameterTypes() {
	List<ParameterType> types = super.getParameterTypes();

	types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
		"Number of Iterations for Gibbs Sampling.", 1,
		Integer.MAX_VALUE, 2000));
	types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS,
		"Number of Topics.", 1,
		Integer.MAX_VALUE, 5));

	types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
		"Alpha metaparameter for Dirichlet",
		0.0, Double.MAX_VALUE, 0.25));
	types.add(new ParameterTypeDouble(PARAMETER_BETA,
		"Beta metaparameter for Dirichlet",
		0.0, Double.MAX_VALUE, 0.1));
	types.add(new ParameterTypeDouble(PARAMETER_LAMBDA,
		"lambda: weight for l1 regularization for DMR",
		0.0, Double.MAX_VALUE, 0.1));
	types.add(new ParameterTypeDouble(PARAMETER_SIGMA,
		"sigma: variance of weights for document features in DMR",
		0.0, Double.MAX_VALUE, 0.1));
	types.add(new ParameterTypeString(PARAMETER_GROUP,
	"Attribute name for grouping the word counts."));

	types.add(new ParameterTypeBoolean(PARAMETER_DFR, "Write results out for dfr browser", true, false));
	// File names are appended to the path; doWork adds a missing trailing '/'.
	types.add(new ParameterTypeDirectory(PARAMETER_PATH, "Path for dfr files.", "/home/example-user/work/Datasets/ResultData/acl2015/" ));
	// Adds the random generator parameters; doWork reads use_local_random_seed and
	// local_random_seed and passes them to the sampler.
	types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

	return types;
    }

    public static void main(String[] args) {
    }


}
