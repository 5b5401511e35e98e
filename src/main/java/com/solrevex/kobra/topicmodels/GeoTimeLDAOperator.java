/*
 * Trains a topic model by Gibbs sampling over a bag-of-words example set and delivers tables on
 * its output ports: document-topic probabilities, topic-word probabilities, word-topic counts and
 * topic counts, plus per-topic means and covariances when a supervised sampler is used. doWork
 * expands term counts into parallel token arrays and picks a plain or a supervised sampler,
 * depending on whether a label column or the date/geo input exists. It runs that sampler and then
 * reads its distributions back. When the dfr flag is set it also writes zipped JSON files, a
 * top-words text file and, for some label distributions, per-topic time histograms. Most writer
 * methods read the shared path and topK fields, so doWork must set path before any of them runs.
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
import com.solrevex.tools.RandomGenerator;
import com.solrevex.tools.Ontology;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TDoubleIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GeoTimeLDAOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_BETA = "beta";
	static String PARAMETER_GROUP = "group";
	static String PARAMETER_SUPER = "supervised";
	static String PARAMETER_LABEL = "label distribution";
	/**
	 * Order matters: the category parameter stores the chosen index, and the int constants below
	 * must match these positions, e.g. GOMPERTZ = 2 picks "Gompertz".
	 */
	static String[] label = { "Beta", "Gaussian", "Gompertz", "GomperzUni","GompertzEmp","Uniform","TruncatedGomp" };
	static int BETA = 0;
	static int GAUSSIAN = 1;
	static int GOMPERTZ = 2;
	static int GOMPERTZUNI = 3;
	static int GOMPERTZEMP = 4;
	static int UNI = 5;
	static int TRUNCGOMPERTZ = 6;
	/**
	 * Initial values only; doWork overwrites iters, numTopics, alpha and beta from the parameters
	 * before sampling.
	 */
	int iters = 2000, numTopics = 4;
	double alpha = 0.25, beta = 0.1;
	
	static String PARAMETER_DFR = "dfr";
	static String PARAMETER_PATH = "path";
	/**
	 * Output directory for every dfr file; doWork replaces it with the path parameter, and the
	 * writers append file names directly to it.
	 */
	String path = "/home/researcher/work/Datasets/ResultData/acl2015/";

	/**
	 * Handed to the sampler together with locSeed; doWork overwrites both from the random-seed
	 * parameters.
	 */
	int seed = 1992;
	boolean locSeed = false;
	
	private final InputPort input = getInputPorts().createPort(
			"example set of documents as Bag-of-Words vectors with term occurrences");
	/**
	 * Optional: when connected, each row gives a date attribute and geo columns for the document
	 * at the same position in the first input.
	 */
	private final InputPort inputLabels = getInputPorts().createPort(
			"example set containing labels for each document (deprecated)");
	/**
	 * Optional: rows carry a source attribute that is mapped to integer group ids.
	 */
	private final InputPort inputSources = getInputPorts().createPort(
			"example set indicating sources from the documents (deprecated)");
	
	private final OutputPort outputWordsProbs = getOutputPorts().createPort(
			"example set of word distributions for the topics");
	private final OutputPort outputDocs = getOutputPorts().createPort(
			"example set of topic distributions for the documents");
	private final OutputPort outputWordsCounts = getOutputPorts().createPort(
			"example set of word topics assignments");
	private final OutputPort outputTopicCounts = getOutputPorts().createPort(
			"example set of counts of topics");
	private final OutputPort outputPi = getOutputPorts().createPort(
			"example set of estimited covariances in the geo locations based topics");
	private final OutputPort outputPi2 = getOutputPorts().createPort(
			"example set of estimited means in the geo locations based topics");
	private OutputPort modelOutput = (OutputPort) getOutputPorts()
			.createPort("cluster model");

	public GeoTimeLDAOperator(OperatorDescription description) {
		super(description);
		// Attaches a metadata rule that advertises ClusterModel metadata for the model port.
		getTransformer().addRule(
				new GenerateNewMDRule(modelOutput, new MetaData(ClusterModel.class)));
	}

	@Override
	public void doWork() throws OperatorException {
		// All parameters are read first, because later steps and the writer methods rely on these
		// fields, path above all, being current for this run.
		locSeed = getParameterAsBoolean("use_local_random_seed");
		seed = getParameterAsInt("local_random_seed");
		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		beta = getParameterAsDouble(PARAMETER_BETA);
		path = getParameter(PARAMETER_PATH);
		// Lets file names be appended directly: "/out" becomes "/out/". An empty path stays empty,
		// so files then resolve against the working directory.
		if (!path.isEmpty() && !path.endsWith("/")) path += "/";
		boolean supervised = getParameterAsBoolean(PARAMETER_SUPER);

		// Parallel token arrays: entry k of docToken and wordToken together give the document
		// index and the word index of the k-th token. This is the corpus form that the sampler
		// init calls take.
		TIntArrayList wordToken = new TIntArrayList();
		TIntArrayList docToken = new TIntArrayList();

		int numWords = 0;
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		// The first example fixes the vocabulary size, so the input needs at least one example,
		// and every example is expected to yield the same attributes in the same order.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		numWords = attr.size();
		String[] words = new String[numWords];

		// Stays null when there is no label attribute, and that null later decides which sampler
		// is built.
		double[] labels = null;
		if (attr.getLabel() != null)
			labels = new double[exampleSet.size()];
		int[] doc_lengths = new int[exampleSet.size()];
		
		// Word ids per document, kept for the time histograms written after sampling.
		TIntArrayList[] documentTokens = new TIntArrayList[exampleSet.size()];
		String[] texts = new String[exampleSet.size()];
		boolean containsTexts = false;
		for (int i = 0; i < exampleSet.size(); i++) {
			documentTokens[i] = new TIntArrayList();
			int docId = i;
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();
			if (attr.getLabel() != null)
				labels[i] = ex.getLabel();
			// A special "text" attribute supplies the raw document string. Its presence switches
			// the histogram code to substring matching on that text.
			if ( attr.getSpecial("text") != null){
				texts[i] = ex.getNominalValue(attr.getSpecial("text"));
				containsTexts = true;
			}
			int j = 0;
			// Word index j is the attribute's position in iteration order. words[] is rewritten
			// with the same names for every example.
			for (Attribute att : attr) {
				words[j] = att.getName();
				int wordId = j;
				j = j + 1;
				double frequ = 0.0;
				// The value is taken as a term count and truncated: 2.7 yields two tokens, and 0
				// or a negative value yields none because the inner loop never runs.
				if ((frequ = ex.getValue(att)) != 0)
					for (int k = 0; k < (int) frequ; k++) {
						doc_lengths[i] = doc_lengths[i] + 1;
						docToken.add(docId);
						wordToken.add(wordId);
						documentTokens[i].add(j-1);
					}
			}

		}
		// Optional second input. When present, its dates become the labels and its columns become
		// the per-document geo vectors for the supervised sampler.
		ExampleSet exampleSet2 = inputLabels.getDataOrNull(ExampleSet.class);

		double[] times = null;
		double[][] geos = null;
		if (exampleSet2 != null) {
			times = new double[exampleSet2.size()];
			ex = exampleSet2.getExample(0);
			attr = ex.getAttributes();
			// One geo row per example, as wide as the first example's attribute list.
			geos = new double[exampleSet2.size()][ attr.size()];
			for( int i = 0; i < exampleSet2.size(); i++){
				ex = exampleSet2.getExample(i);
				// This input must have an attribute named "date".
				times[i] = ex.getValue(attr.get("date"));
				
				int n = 0;
				// Copies every attribute in order, then overwrites columns 0 and 1 with the
				// special geoX and geoY values when those exist, so the coordinates occupy the
				// first two slots.
				for ( Attribute at: attr){
					geos[i][n] = ex.getValue(at);
					n++;
				}
				if ( attr.getSpecial("geoX") != null) geos[i][0] = ex.getValue(attr.getSpecial("geoX"));
				if ( attr.getSpecial("geoY") != null) geos[i][1] = ex.getValue(attr.getSpecial("geoY"));
				
			}
		}
		
		ExampleSet exampleSet3 = inputSources.getDataOrNull(ExampleSet.class);
		int[] UniqueDocIds = null;
		if (exampleSet3 != null) {
			UniqueDocIds = new int[exampleSet3.size()];
			ex = exampleSet3.getExample(0);
			attr = ex.getAttributes();
		
			// Maps each source prefix to an id in order of first appearance, starting at 1.
			HashMap<String, Integer> map = new HashMap<>();
			
			int id = 0;
			for( int i = 0; i < exampleSet3.size(); i++){
				ex = exampleSet3.getExample(i);
				String next = ex.getNominalValue(attr.get("source"));
				// Only the part before the first colon names the source: "news:17" and "news:42"
				// both become "news" and share one id.
				if ( next.contains(":")){
					next = next.substring(0, next.indexOf(":") );
				}
				if ( map.containsKey(next)){
					UniqueDocIds[i] = map.get(next).intValue();
				}else{
					id++;
					UniqueDocIds[i] = id;
					map.put(next, id);
				}
			}
		}
		
		
		// Either a label column or the second input selects the supervised sampler with geo data;
		// with neither, plain LDA is used. The casts after sampling rely on this, since they only
		// run in one of those two supervised cases.
		SamplersLDA sampler = null;
		// Index into the label array, compared later with the distribution constants to decide
		// whether time histograms are written.
		int l = getParameterAsInt(PARAMETER_LABEL);
		if ( labels == null) {
			if (exampleSet2 != null){
				sampler = new SamplersSupervisedLDA();
				// With no label column, the dates become the labels that the histogram code below
				// reads.
				labels = times;
				((SamplersSupervisedLDA) sampler).init(docToken.toArray(),wordToken.toArray(),numTopics,numWords,exampleSet.size(), iters,beta, alpha, geos,doc_lengths, locSeed, seed);
			}
			else {
				sampler = new SamplersLDA();
				sampler.init(docToken.toArray(),wordToken.toArray(),numTopics,numWords,exampleSet.size(), iters,beta, alpha,locSeed, seed);
			}
		} else {
			sampler = new SamplersSupervisedLDA();
			((SamplersSupervisedLDA) sampler).init(docToken.toArray(),
					wordToken.toArray(), numTopics, numWords,
					exampleSet.size(), iters, beta, alpha,geos,doc_lengths,locSeed,seed);
		}
		// Sampling runs once, before any result is read from the sampler.
		sampler.GibbsSampling();
	
		//write results out and connect to dfr browser 
		boolean dfr = getParameterAsBoolean(PARAMETER_DFR);
		if (exampleSet2 != null ||  (labels != null && supervised)) {
			// Each topic adds two rows, numbered from 1, holding the first two entries of its [0]
			// and [1] rows. With 3 topics the table has 6 rows tagged 1,1,2,2,3,3.
			double[][][] data = ((SamplersSupervisedLDA) sampler).getCov();
			
		
			List<Attribute> attributeList = new ArrayList<Attribute>();
			
			attributeList.add(AttributeFactory.createAttribute(
					"Topic", Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute(
					"cov1", Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute(
					"cov2", Ontology.NUMERICAL));
			MemoryExampleTable table = new MemoryExampleTable(attributeList);
			DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
			for (int i = 0; i < data.length; i++) {				
					DataRow row = factory.create(table.getNumberOfAttributes());
					row.set(attributeList.get(0), i + 1);
					row.set(attributeList.get(1), data[i][0][0]);
					row.set(attributeList.get(2), data[i][0][1]);
					table.addDataRow(row);
					
					row = factory.create(table.getNumberOfAttributes());
					row.set(attributeList.get(0), i + 1);
					row.set(attributeList.get(1), data[i][1][0]);
					row.set(attributeList.get(2), data[i][1][1]);
					table.addDataRow(row);
			}
			ExampleSet set = new SimpleExampleSet(table);
			outputPi.deliver(set);
			
			
			
			

			
			// One row per topic, holding the first two mean components.
			double[][] data2 = ((SamplersSupervisedLDA) sampler).getMeans();
			
			
			attributeList = new ArrayList<Attribute>();
			
			attributeList.add(AttributeFactory.createAttribute(
					"Topic", Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute(
					"mean1", Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute(
					"mean2", Ontology.NUMERICAL));
			table = new MemoryExampleTable(attributeList);
			factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
			for (int i = 0; i < data2.length; i++) {
					DataRow row = factory.create(table.getNumberOfAttributes());
					row.set(attributeList.get(0), i + 1);
					row.set(attributeList.get(1), data2[i][0]);
					row.set(attributeList.get(2), data2[i][1]);
					table.addDataRow(row);
			}
			set = new SimpleExampleSet(table);
			outputPi2.deliver(set);
		}
		
		// Indexed topic first and document second, as the loops below read probs[j][i].
		double[][] probs = sampler.documentDistribution();
	
		// dt.json is written from the same matrix that fills the document table.
		if (dfr){
			writeDT(probs);
		}
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute(
				"Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute(
				"Topic", Ontology.NUMERICAL));
		for (int i = 0; i < numTopics; i++)
			attributeList.add(AttributeFactory.createAttribute(
					"Topic_" + i, Ontology.NUMERICAL));
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		// Each row stores the 1-based document number, the argmax topic and every topic's
		// probability. Because max starts at 0, a document whose probabilities are all zero gets
		// topic -1. On a tie the lower index wins, since only a strictly larger value replaces it.
		for (int i = 0; i < exampleSet.size(); i++) {
			{
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), i + 1);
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
		}
		ExampleSet set = new SimpleExampleSet(table);
		outputDocs.deliver(set);

		// probs is reused: from here on it holds the topic-word distribution, indexed topic then
		// word, and wt holds the matching counts.
		probs = sampler.wordDistribution();
		int[][] wt = sampler.getWordTopicCounts();
		if (dfr){
			writeTW(words, probs, alpha);
			
			// Time histograms are built only for a supervised run whose distribution is one of
			// these five. Gaussian and TruncatedGomp fall through to the plain top-words file.
			if ( supervised && (l == GOMPERTZ || l == GOMPERTZUNI || l == UNI || l == BETA || l == GOMPERTZEMP)){
				// Total token count per label value over all documents. The inner loop leaves
				// count equal to the document's token count, so two documents at time 2010 with
				// 300 and 200 tokens give an entry of 500.
				TDoubleIntHashMap timeToCounts = new TDoubleIntHashMap();
				for ( int i = 0; i < documentTokens.length; i++){
					double time = labels[i];
					TIntArrayList list = documentTokens[i];
					int count = 0;
					for ( int s = 0; s < list.size(); s++){
						count++;
					}
					if ( timeToCounts.contains(time)){
						count += timeToCounts.get(time);
					}
					timeToCounts.put(time, count);
				}
				
			// Needs at least ten words per topic. The first two ids in each row are the topic's
			// two heaviest words, which act as its marker words below.
			int[][] top2 =	writeTopWords2(words, probs );
			
			TDoubleArrayList[] temps = new TDoubleArrayList[numTopics];
			TDoubleIntHashMap[] timeToCountsAll = new TDoubleIntHashMap[numTopics];
			
			for ( int t = 0; t < numTopics; t++){
				temps[t] = new TDoubleArrayList();
				timeToCountsAll[t] = new TDoubleIntHashMap();
			}
			// Without raw texts, a document counts for topic t when its tokens include either
			// marker word. In the text branch, the text must contain both marker words as
			// substrings.
			if ( ! containsTexts){
			for ( int i = 0; i < documentTokens.length; i++){
				TIntArrayList list = documentTokens[i];
				for ( int t = 0; t < numTopics; t++){
					if ( list.contains(top2[t][0]) || list.contains(top2[t][1]) )
					{
						double nextTime = labels[i];
						int count = 0;
						for ( int s = 0; s < list.size(); s++){
							count++;
						}
						if ( timeToCountsAll[t].contains(nextTime)){
							count += timeToCountsAll[t].get(nextTime);
						}
						timeToCountsAll[t].put(nextTime, count);
					}
				}
			}
			
			// Turns a topic's token count at each time into a whole percentage of that time's
			// total and repeats the time that many times, so the sample's histogram follows the
			// share. For example, 120 of 500 gives 24 copies, and 3 of 500 truncates to 0 and is
			// raised to 1 so that no observed time disappears.
			for ( int t = 0; t < numTopics; t++){
				for ( double vt : timeToCountsAll[t].keys()){
					int locCount = timeToCountsAll[t].get(vt);
					int count = timeToCounts.get(vt);
					int pr = (int) ((double)(100*locCount) / count);
					if ( pr == 0 ) pr = 1;
					for ( int s = 0; s < pr;s++)
						temps[t].add(vt);
				}
			}
			}else{
				// Same accumulation as the branch above, matched on text instead. Every document
				// needs a text value here, since contains is called on each entry.
				for ( int i = 0; i < texts.length; i++){
					String tt = texts[i];
					TIntArrayList list = documentTokens[i];
					for ( int t = 0; t < numTopics; t++){
						if ( tt.contains(words[top2[t][0]]) && tt.contains(words[top2[t][1]]))
						{
							double nextTime = labels[i];
							int count = 0;
							for ( int s = 0; s < list.size(); s++){
								count++;
							}
							if ( timeToCountsAll[t].contains(nextTime)){
								count += timeToCountsAll[t].get(nextTime);
							}
							timeToCountsAll[t].put(nextTime, count);
						}
					}
				}
				
				for ( int t = 0; t < numTopics; t++){
					for ( double vt : timeToCountsAll[t].keys()){
						
						int locCount = timeToCountsAll[t].get(vt);
						int count = timeToCounts.get(vt);
						
						int pr = (int) ((double)(100*locCount) / count);
						if ( pr == 0 ) pr = 1;
					
						for ( int s = 0; s < pr;s++)
							temps[t].add(vt);
					}
				}
			}
			
			
			
			BufferedWriter bw = null;
	        try {
	        	for ( int t = 0; t < numTopics; t++){
	        		 // One file per topic, named "t", then the 1-based topic number, then its two
	        		 // marker words, then "times.txt". Each line holds topic,position,time.
	        		 bw = new BufferedWriter(new FileWriter(path+"t"+(t+1)+words[top2[t][0]]+words[top2[t][1]]+"times.txt"));
	        		 
	        		 String lines ="";
	        		 
	        		 for ( int j = 0; j < temps[t].size(); j++){
	        			lines = t+1+","+(j+1)+","+temps[t].get(j)+"\n";
	        			bw.write(lines);
	        		 }
	        		 bw.close();
	        		 
	        	}
	        } catch (IOException e) {
	            // I/O failures are printed rather than thrown, so the operator still delivers its
	            // outputs.
	            e.printStackTrace();
	        }
	    
		}else
			writeTopWords(words, probs);
	}
	// Word table: the nominal word, its 1-based id, the argmax topic and each topic's probability.
	// The same -1 and tie rules apply as in the document table.
	attributeList = new ArrayList<Attribute>();
	attributeList.add(AttributeFactory.createAttribute(
			"Word", Ontology.STRING));
	attributeList.add(AttributeFactory.createAttribute(
			"Word_id", Ontology.NUMERICAL));
	attributeList.add(AttributeFactory.createAttribute(
			"Topic", Ontology.NUMERICAL));
		for (int i = 0; i < numTopics; i++)
			attributeList.add(AttributeFactory.createAttribute(
					"Topic_" + i, Ontology.NUMERICAL));
		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		for (int i = 0; i < numWords; i++) {
			
			{
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), attributeList.get(0).getMapping()
						.mapString(words[i]));
				row.set(attributeList.get(1), i + 1);
				int top = -1;
				double max = 0;
				for (int j = 0; j < numTopics; j++) {
					if (probs[j][i] > max) {
						max = probs[j][i];
						top = j;
					}
					row.set(attributeList.get(3 + j), probs[j][i]);
				}
				row.set(attributeList.get(2), top);

			}
		}
		set = new SimpleExampleSet(table);
		outputWordsProbs.deliver(set);
		
		
		
		// Same layout without the argmax column, holding the word's assignment count per topic
		// instead of a probability.
		attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute(
				"Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute(
				"Word_id", Ontology.NUMERICAL));
			for (int i = 0; i < numTopics; i++)
				attributeList.add(AttributeFactory.createAttribute(
						"Topic_" + i, Ontology.NUMERICAL));
			table = new MemoryExampleTable(attributeList);
			factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
			for (int i = 0; i < numWords; i++) {
				
				{
					DataRow row = factory.create(table.getNumberOfAttributes());
					table.addDataRow(row);
					row.set(attributeList.get(0), attributeList.get(0).getMapping()
							.mapString(words[i]));
					row.set(attributeList.get(1), i + 1);
					int top = -1;
					double max = 0;
					for (int j = 0; j < numTopics; j++) {
						if (probs[j][i] > max) {
							max = probs[j][i];
							top = j;
						}
						row.set(attributeList.get(2 + j), wt[j][i]);
					}

				}
			}
			
			
			set = new SimpleExampleSet(table);
		outputWordsCounts.deliver(set);
		// One row with each topic's total count.
		int[] t = sampler.getTopicCounts();
		attributeList = new ArrayList<Attribute>();
		
		for (int i = 0; i < numTopics; i++)
			attributeList.add(AttributeFactory.createAttribute(
					"Topic_" + i, Ontology.NUMERICAL));
		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		DataRow row = factory.create(table.getNumberOfAttributes());

			for (int j = 0; j < numTopics; j++) {
				row.set(attributeList.get(j), t[j]);
			}
			table.addDataRow(row);
		set = new SimpleExampleSet(table);
		outputTopicCounts.deliver(set);
		
	}

	/**
	 * Prints JSON to standard output: i holds the topics, p the positions 0..n-1 and x the scores.
	 * pr[0] is written as given, while later entries are multiplied by 1000 and truncated, so
	 * 0.4567 becomes 456. Both arrays must be non-empty.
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

	/**
	 * Transposes the topic-by-document matrix into document-by-topic, scales by 100 and truncates
	 * (0.537 becomes 53). It builds the compressed-column matrix, writes its row indices, column
	 * pointers and values as the i, p and x arrays of dt.json, then zips the file. Element 0 of
	 * each array is read directly, so each must be non-empty.
	 */
	public void writeDT(double[][] td) {
		
		double[][] dt = new double[td[0].length][td.length];
		
		for ( int i = 0; i < dt.length; i++){
			for ( int j = 0; j < dt[i].length;j++){
				dt[i][j] = (int) (td[j][i] * 100);
			}
		}
		
		CCSMatrix ma = CCSMatrix.from2DArray(dt);
	int [] cp = ma.columnPointers;
	int [] ri = ma.rowIndices;
	double []v = ma.values;
	
	String file = path+"dt.json";
	StringBuilder res = new StringBuilder(ri.length+cp.length+v.length);
	  res.append('{');
	  res.append("\"i\": ["+ri[0]+" " );
	  for (int ind=1;ind<ri.length;ind++) {
	      res.append(", "+ri[ind]);
	  }
	  res.append("],");
	  
	  res.append("\"p\": ["+cp[0]+" " );
	  for (int poi=1;poi<cp.length;poi++) {
	      res.append(", "+cp[poi]);
	  }
	  res.append("],");
	  
	  res.append("\"x\": ["+(int) v[0]+" " );
	  for (int val=1;val<v.length;val++) {
	      res.append(", "+(int) v[val]);
	  }res.append("]}");
	  
	  writeAndZip(res.toString(), file);
	}
	
	/**
	 * Builds the same dt.json text with string concatenation and passes it to writeAndZip, which
	 * overwrites the file writeDT produces.
	 */
	public void writeDT2(double[][] td) {
		
		double[][] dt = new double[td[0].length][td.length];
		
		for ( int i = 0; i < dt.length; i++){
			for ( int j = 0; j < dt[i].length;j++){
				dt[i][j] = (int) (td[j][i] * 100);
			}
		}
		
		CCSMatrix ma = CCSMatrix.from2DArray(dt);
	int [] cp = ma.columnPointers;
	int [] ri = ma.rowIndices;
	double []v = ma.values;
	
	String file = path+"dt.json";
	StringBuilder res = new StringBuilder(ri.length+cp.length+v.length);
	  res.append('{');
	  String r = "{";
	  String i = "\"i\": ["+ri[0]+" " ;
	  for (int ind=1;ind<ri.length;ind++) {
	      i += ", "+ri[ind];
	  }
	  String  p = "\"p\": ["+cp[0]+" " ;
	  for (int poi=1;poi<cp.length;poi++) {
	      p += ", "+cp[poi];
	  }
	  String x = "\"x\": ["+(int) v[0]+" ";
	  for (int val=1;val<v.length;val++) {
	      x+=", "+(int) v[val];
	  }
	  
	  r += i + "]," + p + "]," + x + "]}";
	  
	  writeAndZip(r, file);
	}

	
	/**
	 * Number of top words per topic used by writeTopWords, writeTopWords2 and writeTW.
	 */
	int topK = 40;
	/**
	 * Writes the text as UTF-8 to file, then copies it into file + ".zip" as an entry named after
	 * the last slash: "/out/tw.json" becomes entry "tw.json" in "/out/tw.json.zip". If the file
	 * cannot be opened, no archive is made; other failures are printed and the method returns
	 * normally.
	 */
	public void writeAndZip(String r, String file){
	    
		
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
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
			ZipEntry entry = new ZipEntry(file.substring(
					file.lastIndexOf("/") + 1, file.length()));
			out.putNextEntry(entry);
			int count;
			// Copies in 2048-byte blocks until read returns -1 at end of file.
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
	 * Sort key for top-word lists: heavier words come first, and equal weights fall back to
	 * descending string order, so "b" comes before "a".
	 */
	class Word implements Comparable<Word> {

		public String word = "";

		public double weight = 0.0;

		public int id = -1;

		@Override
		public int compareTo(Word o) {
			if (weight == o.weight) {
				return -word.compareTo(o.word);
			}
			return weight < o.weight ? 1 : -1;
		}

		@Override
		public String toString() {
			return word + "," + weight;
		}
	}

	/**
	 * Sorts each topic's words by weight and writes topWords.txt with up to topK rows. Row i
	 * lists, for every topic, "topic,word,weight," for that topic's i-th heaviest word.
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

		// standard output is redirected into the file and restored afterwards
		PrintStream std = System.out;
		// If the file cannot be opened, ps stays null and the rows go to the console; the close
		// below then throws, and the empty catch absorbs it.
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(path
					+ "topWords.txt", false), true, "UTF-8");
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
		} catch (Exception e) {

		}
		// System.out is process-wide, so the saved stream must be put back, or later console
		// output would go to the closed file stream.
		System.setOut(std);
	}
	
	/**
	 * Writes the same file as writeTopWords and also returns each topic's ten heaviest word ids in
	 * descending weight. A vocabulary under ten words makes the fixed copies fail.
	 */
	public int[][] writeTopWords2(String[] words, double[][] tw) {
		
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

		// standard output is redirected into the file and restored afterwards
		PrintStream std = System.out;
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(path
					+ "topWords.txt", false), true, "UTF-8");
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
		} catch (Exception e) {

		}
		System.setOut(std);
		return res;
	}

	/**
	 * Writes tw.json as {"alpha":[a,...],"tw":[{"weights":[...],"words":[...]},...]}, with one
	 * alpha per topic. Each topic lists, in vocabulary order, the words whose weight reaches its
	 * topK-th largest weight.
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
			// This ascending copy only finds the cut-off: with 100 words and topK 40, min is
			// w[60], the 40th largest. Ties at that value can let more than 40 words through, and
			// at least one word always passes because min is itself a weight.
			Arrays.sort(w);
			double min;
			if (topK >= w.length) {
				min = w[0];
			} else {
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
			// Strips the trailing comma the loop leaves before closing each array.
			wordsS = wordsS.substring(0, wordsS.length() - 1);
			wordsS = wordsS + "]}";
			weightsS = weightsS.substring(0, weightsS.length() - 1);
			weightsS = weightsS + "],";
			twS = twS + weightsS + wordsS + ",";
		}
		alphaS += "],";
		twS = twS.substring(0, twS.length() - 1);

		String r = alphaS + twS + "]}";
		
		writeAndZip(r, path+"tw.json");
	}
	
	
	/**
	 * Declares the operator's parameters: at least 1 topic, alpha and beta at least 0, iterations
	 * at least 0. The label category defaults to index GAUSSIAN.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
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
		types.add(new ParameterTypeBoolean(PARAMETER_SUPER,
				"Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ", false, false));
		ParameterType type = new ParameterTypeCategory(PARAMETER_LABEL,
				"Label distribution.", label, GAUSSIAN);
		type.setExpert(false);
		types.add(type);
		
		types.add(new ParameterTypeBoolean(PARAMETER_DFR, "Write results out for dfr browser", true, false));
		types.add(new ParameterTypeDirectory(PARAMETER_PATH, "Path for dfr files.", "/home/researcher/work/Datasets/ResultData/acl2015/"));
		// Appends the platform's random-generator parameters.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}

	public static void main(String[] args) {
		
		
	}

}
