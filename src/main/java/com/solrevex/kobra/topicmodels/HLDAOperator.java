/*
 * Runs a topic model over bag-of-words example sets. Each term count becomes one token in two
 * parallel lists, a document id and a word id. The supervised flag, the label distribution and the
 * label sources present choose one sampler class, which runs Gibbs sampling. The results are
 * delivered as document-topic, word-topic and group-topic tables, plus a per-topic parameter table
 * for non-Gaussian supervised runs. doWork first copies parameters into fields (iters, alpha,
 * beta, path, seed) that the file writers later read, so path must be set before any writer runs.
 * When dfr is on, JSON files with zip copies, topic-time histograms, a tree text and a top-words
 * list go to that path.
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
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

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
 * Operator with five input ports, of which only the first is read with getData and the rest may be
 * absent, and six output ports. numTopics starts at 4 and is what the samplers receive. After
 * sampling it is reset to the number of rows in the document distribution, and the output tables
 * size their topic columns from that value.
 */
public class HLDAOperator extends Operator {
	
	/**
	 * Parameters
	 */
	// Gibbs Sampling iterations or variational inference iterations (if zero)
	static String PARAMETER_NUMITERATIONS 	= "iterations";
	
	// Number of topics
	static String PARAMETER_NUMTOPICS		= "number_of_topics";
	
	// Alpha, beta parameters Dirichlet distribution
	static String PARAMETER_ALPHA			= "alpha";
	static String PARAMETER_BETA			= "beta";
	
	static String PARAMETER_GROUP 			= "group";
	static String PARAMETER_GAMMA			= "gamma";	
	static String PARAMETER_LEVELS			= "levels";
	static String PARAMETER_PRUNE_LEVEL		= "prune_level";
	
	static String PARAMETER_SUPER			= "supervised";
	static String PARAMETER_LABEL			= "label distribution";
	/**
	 * Order must match BETA, GAUSSIAN and GOMPERTZ below, because the category parameter yields
	 * the index of the chosen entry.
	 */
	static String [] label					= {"Beta","Gaussian","Gompertz"};
	static int BETA = 0, GAUSSIAN = 1, GOMPERTZ = 2;
	
	/**
	 * Defaults only; doWork overwrites iters, alpha and beta from parameters before sampling.
	 */
	int iters = 2000, numTopics = 4;
	
	double alpha = 0.25, beta = 0.1;
	
	static String PARAMETER_DFR	= "dfr";
	static String PARAMETER_PATH	= "path";
	/**
	 * Default only; doWork replaces it with the path parameter. Every writer builds its file names
	 * by appending to this string.
	 */
	String path = "/home/user/work/Datasets/ResultData/acl2015/";
		
	/**
	 * Overwritten from the random generator parameters at the start of doWork and passed to every
	 * sampler's init.
	 */
	int seed = 1992;
	boolean locSeed = false;
	
	private final InputPort input = getInputPorts()
			.createPort(
					"example set of documents as Bag-of-Words vectors with term occurrences");
	private final InputPort inputTest = getInputPorts()
			.createPort(
					"example set of documents as Bag-of-Words vectors with term occurrences to be classified. (optional)");	
	private final InputPort inputGroup = getInputPorts()
			.createPort(
					"example set of groups for each document (optional)");

	/**
	 * Read as the numeric attribute "date" of each row, giving one time per training document in
	 * row order.
	 */
	private final InputPort inputLabels = getInputPorts()
			.createPort(
					"example set containing labels for each document (deprecated)");
	/**
	 * Read as the nominal attribute "source"; rows with the same prefix before ':' share one id.
	 */
	private final InputPort inputSources = getInputPorts()
			.createPort(
					"example set indicating sources from the documents (deprecated)");

	private final OutputPort outputWords = getOutputPorts()
			.createPort(
					"example set of word distributions for the topics");
	private final OutputPort outputDocs = getOutputPorts()
			.createPort(
					"example set of topic distributions for the documents");
	private final OutputPort outputGroups = getOutputPorts()
			.createPort(
					"example set of counts of topics assigned to groups");
	/**
	 * Filled only when the run is supervised with a Beta or Gompertz label distribution and labels
	 * are available.
	 */
	private final OutputPort outputPi = getOutputPorts()
			.createPort(
					"example set of estimited Beta parameters, if labels are Beta distributed");
	
	private OutputPort modelOutput = getOutputPorts().createPort("cluster model");

	/**
	 * Registers a transformation rule so the cluster model port announces ClusterModel meta data
	 * before execution.
	 */
	public HLDAOperator(OperatorDescription description) {
		super(description);
		getTransformer().addRule(
				new GenerateNewMDRule(modelOutput, new MetaData(
						ClusterModel.class)));
	}

	/**
	 * Input:
	 * -documents as Bag of Words vectors with term occurrences
	 */	
	public void doWork() throws OperatorException {
		// These names come from the random generator parameters that getParameterTypes appends.
		locSeed = getParameterAsBoolean("use_local_random_seed");
		seed = getParameterAsInt("local_random_seed");

		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		beta  = getParameterAsDouble(PARAMETER_BETA);
		path  = getParameter(PARAMETER_PATH);
		// Ensures later concatenation such as path+"dt.json" lands inside the directory. For
		// example, "out" becomes "out/" on a system whose separator is '/'; an empty or null path
		// is left as it is.
		if(path!=null && !path.isEmpty() && !path.endsWith("/") && !path.endsWith(File.separator)) path = path + File.separator;
		double gamma = getParameterAsDouble(PARAMETER_GAMMA);
		int levels   = getParameterAsInt(PARAMETER_LEVELS);
		int prunelevel   = getParameterAsInt(PARAMETER_PRUNE_LEVEL);
		
		boolean supervised = getParameterAsBoolean(PARAMETER_SUPER);
	
		// Parallel lists: entry n says token n belongs to document docToken[n] and is word
		// wordToken[n]. For example, a document 0 whose attribute 2 has value 3 adds three entries
		// (0, 2).
		TIntArrayList wordToken = new TIntArrayList();
		TIntArrayList docToken  = new TIntArrayList();
	
		int numWords = 0;
		ExampleSet exampleSet = input.getData(ExampleSet.class);		
		// The vocabulary size comes from the first example's attributes. Word ids are positions in
		// attribute iteration, so every example and the test set must list the same attributes in
		// the same order.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		numWords = attr.size();
		String [] words = new String[numWords];
		double [] labels = null;
		TIntArrayList [] documentTokens = new TIntArrayList[exampleSet.size()];
		String [] texts = new String[exampleSet.size()];
		boolean containsTexts = false;
		// labels stays null without a label attribute; that null later selects the sampler and
		// decides whether Label and Prediction columns appear.
		if(attr.getLabel()!=null) labels = new double[exampleSet.size()];

		int [] doc_lengths = new int[exampleSet.size()];
	
		for(int i=0; i<exampleSet.size(); i++) {
			documentTokens[i] = new TIntArrayList();

			int docId = i;
			ex   = exampleSet.getExample(i);
			attr = ex.getAttributes();
			if(attr.getLabel()!=null) labels[i] = ex.getLabel();
			if(attr.getSpecial("text")!=null) {
				texts[i] = ex.getNominalValue(attr.getSpecial("text"));
				containsTexts = true;
			}

			int k = 0;
			int j = 0, nextAtt = 0;
			// j counts attributes, so after the increment j-1 equals wordId, which is what
			// documentTokens receives.
			for(Attribute att : attr) {
				words[j] = att.getName();
				int wordId = j;
				j++;
				double frequ = 0.0;
				// Counts are truncated to int, so 2.7 yields two tokens. Values between 0 and 1,
				// and negative values, yield none.
				if((frequ = ex.getValue(att))!=0) {
					for(k=0; k<((int)frequ); k++) {
						doc_lengths[i]++;
						docToken.add(docId);
						wordToken.add(wordId);							
						documentTokens[i].add(j-1);
					}
				}
			}

		}
		
		// trainSize marks where test documents begin and is passed to the supervised sampler
		// as start_test.
		int trainSize = exampleSet.size();
		// Training tokens are added first, so indices 0 to trainTokens-1 belong to training
		// documents and the rest to test documents.
		int trainTokens = docToken.size();
		ExampleSet test = inputTest.getDataOrNull(ExampleSet.class);
		int numDocs = trainSize + (test == null ? 0 : test.size());
		// Grows doc_lengths to cover test documents; the new slots start at zero and are filled
		// below.
		doc_lengths = Arrays.copyOf(doc_lengths, numDocs);
		if(test != null) {
			for(int i=0; i<test.size(); i++) {
				// Test documents follow the training documents, with ids from trainSize on.
				int docId = trainSize + i;
				ex   = test.getExample(i);
				attr = ex.getAttributes();
	
				int j = 0;
				for(Attribute att : attr) {
					// Names are written into words by position, so the test set may not have more
					// attributes than numWords.
					words[j] = att.getName();
					int wordId = j;
					j++;
					double frequ = 0.0;
					if((frequ = ex.getValue(att))!=0) {
						for(int k=0; k<((int)frequ); k++) {
							doc_lengths[docId]++;
							docToken.add(docId);
							wordToken.add(wordId);							
						}
					}
				}
			}	
		}
		
		ExampleSet labelSet = inputLabels.getDataOrNull(ExampleSet.class);
		double [] times = null;
		// times[i] is the date of row i. It is assumed to line up with training document i, since
		// samplers receive it alongside the training tokens.
		if(labelSet!=null) {
			times = new double[labelSet.size()];
			ex = labelSet.getExample(0);
			attr = ex.getAttributes();
			for(int i=0; i<labelSet.size(); i++) {
				ex = labelSet.getExample(i);
				times[i] = ex.getValue(attr.get("date"));
			}
		}
		
		ExampleSet sourceSet = inputSources.getDataOrNull(ExampleSet.class);
		int [] UniqueDocIds = null;
		// Source prefixes get ids from 1 in order of first appearance. For example, "a:1", "b",
		// "a:2" give 1, 2, 1.
		if(sourceSet!=null) {
			UniqueDocIds = new int[sourceSet.size()];
			ex = sourceSet.getExample(0);
			attr = ex.getAttributes();
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			int id = 0, i = 0;
			for(i=0; i<sourceSet.size(); i++) {
				ex = sourceSet.getExample(i);
				String next = ex.getNominalValue(attr.get("source"));	
				if(next.contains(":")) {
					next = next.substring(0, next.indexOf(":"));
				}
				if(map.containsKey(next)) {
					UniqueDocIds[i] = map.get(next);				
				} else {
					id++;
					UniqueDocIds[i] =id;
					map.put(next, id);
				}
			}			
		}
		
		new Random();
		
		SamplersLDA sampler = null;
		// The time samplers model the training documents only, as test documents have no times.
		int[] trainDocs = docToken.toArray(0, trainTokens), trainWords = wordToken.toArray(0, trainTokens);
		
		int labelDistribution = getParameterAsInt(PARAMETER_LABEL);
		// Within each supervised distribution, a label attribute wins over the separate label set.
		// If neither exists, a plain SamplersLDA runs over all tokens, test tokens included.
		if(supervised) {
			if(labelDistribution==BETA) {
				if(labels!=null) {
					times = labels;
					SamplersDTLDA dtm = new SamplersDTLDA();
					sampler = dtm;
					// The label attribute's values serve as times, and the source ids go along.
					dtm.init(trainDocs, trainWords, times, UniqueDocIds, numTopics, numWords, exampleSet.size(), iters, beta, alpha, locSeed, seed);			
				} else if(labelSet!=null) {
					SamplersDTLDA dtm = new SamplersDTLDA();
					sampler = dtm;
					dtm.init(trainDocs, trainWords, times, UniqueDocIds, numTopics, numWords, exampleSet.size(), iters, beta, alpha, locSeed, seed);			
				} else {
					SamplersLDA lda2 = new SamplersLDA();			
					sampler = lda2;
					lda2.init(docToken.toArray(), wordToken.toArray(), numTopics, numWords, numDocs, iters, beta, alpha, locSeed, seed);
				}	
			} else if(labelDistribution==GOMPERTZ) {
				if(labels!=null) {
					times = labels;					
					SamplersGHLDA dtm = new SamplersGHLDA();
					sampler = dtm;
					// Hierarchy settings are assigned before init, the same way as the
					// unsupervised SamplersHLDA branch below.
					dtm.pruneLevel = prunelevel;
					dtm.numLevels = levels;
					dtm.gamma = gamma;
					dtm.init(trainDocs, trainWords, times, numTopics, numWords, exampleSet.size(), iters, beta, alpha, locSeed, seed);					
				} else if(labelSet!=null) {
					SamplersGHLDA dtm = new SamplersGHLDA();
					sampler = dtm;
					dtm.pruneLevel = prunelevel;
					dtm.numLevels = levels;
					dtm.gamma = gamma;
					dtm.init(trainDocs, trainWords, times, numTopics, numWords, exampleSet.size(), iters, beta, alpha, locSeed, seed);					
				} else {
					SamplersLDA lda2 = new SamplersLDA();			
					sampler = lda2;
					lda2.init(docToken.toArray(), wordToken.toArray(), numTopics, numWords, numDocs, iters, beta, alpha, locSeed, seed);
				}
			} else {
				
				if(labels==null) {
					if(labelSet!=null) {
						
						SamplersSLDA slda = new SamplersSLDA();
						sampler = slda;
						// For Gaussian labels from the separate label set, the times read from
						// "date" become the regression labels.
						// Test documents get no label; only their predictions are read.
						labels = Arrays.copyOf(times, numDocs);
						slda.start_test = trainSize;
						// SamplersSLDA receives all tokens, test included, plus per-document
						// lengths; start_test must already be set.
						slda.init(docToken.toArray(), wordToken.toArray(), numTopics, numWords, numDocs, iters, beta, alpha, labels, doc_lengths, locSeed, seed);
					
					} else {
						SamplersLDA lda2 = new SamplersLDA();			
						sampler = lda2;
						lda2.init(docToken.toArray(), wordToken.toArray(), numTopics, numWords, numDocs, iters, beta, alpha, locSeed, seed);
					}

				} else {
					SamplersSLDA slda = new SamplersSLDA();
					sampler = slda;
					// Pads labels with zeros for test documents so the array has one entry per
					// document id.
					labels = Arrays.copyOf(labels, numDocs);
					slda.start_test = trainSize;
					slda.init(docToken.toArray(), wordToken.toArray(), numTopics, numWords, numDocs, iters, beta, alpha, labels, doc_lengths, locSeed, seed);
				}
			}
		} else {
			// Unsupervised case: hierarchical sampler over all tokens with gamma, levels and prune
			// level set first.
			SamplersHLDA lda = new SamplersHLDA();
			lda.gamma = gamma;
			lda.numLevels = levels;
			lda.pruneLevel = prunelevel;
			sampler = lda;
			lda.init(docToken.toArray(), wordToken.toArray(), numTopics, numWords, numDocs, iters, beta, alpha, locSeed, seed);					
		}

		
		sampler.GibbsSampling();
		boolean dfr = getParameterAsBoolean(PARAMETER_DFR);

		// check if supervised pi values should be exported
		if((labelSet!=null || labels!=null) && labelDistribution!=GAUSSIAN && supervised) {
			double [][] pi = null;
			if(labelDistribution!=GOMPERTZ)
				pi = ((SamplersDTLDA)sampler).getPi();
			else
				pi = ((SamplersGHLDA)sampler).getPi();
			
			List<Attribute> attributeList = new ArrayList<Attribute>();
			attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute("alpha", Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute("beta", Ontology.NUMERICAL));

			MemoryExampleTable table = new MemoryExampleTable(attributeList);		
			DataRowFactory factory = new DataRowFactory( DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
			// One row per topic, numbered from 1, with the two estimated parameters in pi[i][0]
			// and pi[i][1].
			for(int i=0; i<pi.length; i++) {
				DataRow row = factory.create(table.getNumberOfAttributes());
				row.set(attributeList.get(0), i+1);
				row.set(attributeList.get(1), pi[i][0]);
				row.set(attributeList.get(2), pi[i][1]);
	
				table.addDataRow(row);
			}
			ExampleSet set = (ExampleSet)new SimpleExampleSet(table);
			outputPi.deliver(set);
			
			if(dfr) {
				// get posterior times, assigned time stamps to topics
				// and store densities in file for topics.
				TDoubleArrayList[] assigned = null;
				if(labelDistribution!=GOMPERTZ) {		
					assigned = ((SamplersDTLDA)sampler).getAssignedTimes();
				} else {
					assigned = ((SamplersGHLDA)sampler).getAssignedTimes();
				}

				try {
					// compute times-histogram of all topics...					
					TDoubleIntHashMap timeToCounts = new TDoubleIntHashMap();
							
					for(int i=0; i<assigned.length; i++) {
						for(int j=0; j<assigned[i].size(); j++) {
							double time = assigned[i].get(j);
							int count   = 1;
							if(timeToCounts.contains(time)) {
								count += timeToCounts.get(time);
							}
							timeToCounts.put(time, count);
						}
					}
					
					// compute numer of times for each specific time...					
					TDoubleIntHashMap [] timeToCountsAll = new TDoubleIntHashMap[assigned.length];
					for(int t=0; t<assigned.length; t++) {
						timeToCountsAll[t] = new TDoubleIntHashMap();
					}
					
					for(int i=0; i<assigned.length; i++) {
						for(int j=0; j<assigned[i].size(); j++) {
							double nextTime = assigned[i].get(j);
							int count   = 1;
							if(timeToCountsAll[i].contains(nextTime)) {
								count += timeToCountsAll[i].get(nextTime);
							}
							timeToCountsAll[i].put(nextTime, count);
						}
						// One file per topic, named t1times.txt, t2times.txt and so on, written as
						// soon as that topic's counts are complete.
						BufferedWriter bw = new BufferedWriter(new FileWriter(path+"t"+(i+1)+"times.txt"));

						String lines = "";
						for(double vt : timeToCountsAll[i].keys()) {
							int locCount = timeToCountsAll[i].get(vt);
							int count = timeToCounts.get(vt);
							// pr is the topic's truncated percentage share of a time value, raised
							// to at least 1 so every time the topic holds appears. For example,
							// locCount 3 of count 8 gives 300/8 = 37 lines "topic,s,time".
							int s = 0, pr = (int)(((double)(100*locCount))/count);
							if(pr==0) {
								pr = 1;
							}
							for(s=0; s<pr; s++) {
								lines = (i+1)+","+(s+1)+","+vt+"\n";
								bw.write(lines);
							}						
						}
						bw.close();
					}					
					
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Indexed as probs[topic][document], with one row per topic.
		double[][] probs = sampler.documentDistribution();
		numTopics = probs.length;
		
		// writing document-topics in compressed JSON format...
		if(dfr) {
			writeDT(probs);
			try {
				// The cast succeeds only for a SamplersHLDA instance. For other samplers the
				// exception is swallowed and no tree.txt is written.
				String tr = ((SamplersHLDA)sampler).tree;
				BufferedWriter wr = new BufferedWriter(new FileWriter(path+"tree.txt"));
				wr.write(tr);
				wr.close();
				} catch(Exception e) {
				}
			
		}
		
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		// Topic columns are numbered from 0 here, while the group table further down numbers them
		// from 1.
		for(int i=0; i<numTopics; i++) attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		double [] preds = null;
		if(labels!=null && supervised) {
			attributeList.add(AttributeFactory.createAttribute("Label", Ontology.NOMINAL));
			attributeList.add(AttributeFactory.createAttribute("Prediction", Ontology.NOMINAL));
			// With labels every supervised choice uses SamplersGHLDA or SamplersSLDA (SamplersDTLDA extends it).
			preds = sampler instanceof SamplersGHLDA ? ((SamplersGHLDA)sampler).getPredictions() : ((SamplersSLDA)sampler).getPredictions();
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);		
		DataRowFactory factory = new DataRowFactory( DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		// Only training documents get rows; test documents' distributions are not delivered.
		for(int i=0; i<exampleSet.size(); i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), i+1);
			int top=-1;
			
			// max starts at 0, so a document whose probabilities are all 0 keeps top = -1. The
			// strict > keeps the lowest topic index on ties.
			double max = 0;
			for(int j=0; j<numTopics; j++) {
				if(probs[j][i]>max) {
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(2+j), probs[j][i]);
			}
			row.set(attributeList.get(1), top);
			if(labels!=null && supervised) {
				// Label and prediction are stored as nominal strings of the double, e.g. 1.0
				// becomes "1.0".
				row.set(attributeList.get(attributeList.size()-2), attributeList.get(attributeList.size()-2).getMapping().mapString(labels[i]+""));
				row.set(attributeList.get(attributeList.size()-1), attributeList.get(attributeList.size()-1).getMapping().mapString(preds[i]+""));
			}

		}
			
		ExampleSet set = (ExampleSet)new SimpleExampleSet(table);
		outputDocs.deliver(set);

		// Same layout as before, now probs[topic][word].
		probs = sampler.wordDistribution();

		if(dfr) {
			writeTW(words, probs, alpha);
			writeTopWords(words, probs);
		}
		attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i=0; i<numTopics; i++) attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));

		table = new MemoryExampleTable(attributeList);		
		factory = new DataRowFactory( DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		for(int i=0; i<numWords; i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// The word column is a string attribute, so its name is mapped to an index before
			// storing.
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i+1);
			int top=-1;
			double max = 0;
			for(int j=0; j<numTopics; j++) {
				if(probs[j][i]>max) {
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(3+j), probs[j][i]);
			}
			row.set(attributeList.get(2), top);
		}

		set = (ExampleSet)new SimpleExampleSet(table);
		outputWords.deliver(set);

		String gAtt = getParameter(PARAMETER_GROUP);
		ExampleSet exGroup = inputGroup.getDataOrNull(ExampleSet.class);
		// Runs only with a group attribute name, a group set and that attribute present in the
		// set.
		if(gAtt!="" && exGroup!=null && exGroup.getAttributes().get(gAtt)!=null) {
			Attribute att = exGroup.getAttributes().get(gAtt);

			String[] groups   = new String[(exampleSet.size())];
			
			// Each training token's topic counts to the group of its document; the flat samplers
			// keep the token-ordered assignments in topics.
			int [] assignments = sampler instanceof SamplersHLDA ? sampler.getTokenToTopic() : sampler.topics;
			TObjectIntHashMap<String> map = new TObjectIntHashMap<String>();
			TIntObjectHashMap<int[]> map2 = new TIntObjectHashMap<int[]>();

			int nextGroup = 1;
			for(int i=0; i<trainTokens; i++) {
				// Group rows are looked up by document id, so the group set must hold one row per
				// training document in the same order.
				ex = exGroup.getExample(docToken.get(i));
				String next = (ex.getValueAsString(att));
				// Groups get ids from 1 in order of first appearance. A new group starts with its
				// first token already counted.
				if(!map.contains(next)) {
					int [] counts = new int[numTopics];
					counts[assignments[i]] = 1;
					map2.put(nextGroup, counts);
					
					map.put(next, nextGroup);
					nextGroup++;
				} else {
					// get id for group...
					int [] counts = map2.get(map.get(next));
					counts[assignments[i]] = counts[assignments[i]]+1;
				}
				
			}		
			
			// prepare output...
				attributeList = new ArrayList<Attribute>();
				attributeList.add(AttributeFactory.createAttribute("Group", Ontology.STRING));
				
				for(int i=0; i<numTopics; i++) attributeList.add(AttributeFactory.createAttribute("Topic_"+(i+1), Ontology.NUMERICAL));
				
				table = new MemoryExampleTable(attributeList);		
				factory = new DataRowFactory( DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
				// Rows follow the hash map's key order, not the order groups first appeared.
				for(int i=0; i<map.keys().length; i++) {
					String key = (String)map.keys()[i];
					int[] counts = map2.get(map.get(key));
					
					DataRow row = factory.create(table.getNumberOfAttributes());
					table.addDataRow(row);
					row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(key));
					double sum = 0;
					// sum is at least 1, because each group was created with one counted token, so
					// the division is defined. Each row holds topic shares that add up to 1.
					for(int j=0; j<counts.length; j++) sum+=counts[j];
					for(int j=0; j<counts.length; j++) {
						row.set(attributeList.get(j+1), counts[j]/sum);
					}
				}		
				
				set = (ExampleSet)new SimpleExampleSet(table);
				outputGroups.deliver(set);
		}
		
	}	
	
	/**
	 * Prints one JSON object to standard output. "i" lists the topics, "p" is 0 to n-1, and "x"
	 * holds pr with every value after the first multiplied by 1000 and truncated. For example, pr
	 * = {0.5, 0.25} gives x [0.5,250].
	 */
	public void writeDT(int [] topics, double [] pr) {
		String r = "{";
		String i = "\"i\":["+topics[0];
		String p = "\"p\":[0";
		String x = "\"x\":["+pr[0];
		for(int d=1; d<topics.length; d++) {
			i = i+","+topics[d];
			p = p+","+d;
			x = x+","+((int)(pr[d]*1000));
		}
		r = r+i+"],"+p+"],"+x+"]}";
		System.out.println(r);
	}

	
	/**
	 * Turns the topic-by-document matrix into document-by-topic percentages truncated to whole
	 * numbers, e.g. 0.237 becomes 23. The rowIndices, columnPointers and values of the resulting
	 * CCSMatrix are then written as JSON fields i, p and x to dt.json and its zip. Reading ri[0]
	 * and v[0] requires at least one non-zero entry.
	 */
	public void writeDT(double [][] td) {
		double [][] dt = new double[td[0].length][td.length];
		for(int i=0; i<dt.length; i++) {
			for(int j=0; j<dt[i].length; j++) {
				dt[i][j] = (int)(td[j][i]*100);
			}
		}
		CCSMatrix matrix = CCSMatrix.from2DArray(dt);
		int [] cp = matrix.columnPointers;
		int [] ri = matrix.rowIndices;
		double [] v = matrix.values;
		String file = path+"dt.json";

		// Only a capacity hint; the builder grows as needed.
		StringBuilder res = new StringBuilder(ri.length+cp.length+v.length);
		
		res.append('{');
		res.append("\"i\": ["+ri[0]+" ");
		for(int ind=1; ind<ri.length; ind++) { res.append(", "+ri[ind]); }
		res.append("],");
		res.append("\"p\": ["+cp[0]+" ");
		for(int poi=1; poi<cp.length; poi++) { res.append(", "+cp[poi]); }
		res.append("],");
		res.append("\"x\": ["+(int)v[0]+" ");
		for(int val=1; val<v.length; val++) { res.append(", "+(int)v[val]); }
		res.append("]}");						
		
		writeAndZip(res.toString(), file);		
	}
	
	/**
	 * Builds the same JSON text as writeDT, through String concatenation, and writes it to the
	 * same dt.json and zip.
	 */
	public void writeDT2(double [][] td) {
		double [][] dt = new double[td[0].length][td.length];
		for(int i=0; i<dt.length; i++) {
			for(int j=0; j<dt[i].length; j++) {
				dt[i][j] = (int)(td[j][i]*100);
			}
		}
		CCSMatrix matrix = CCSMatrix.from2DArray(dt);
		int [] cp = matrix.columnPointers;
		int [] ri = matrix.rowIndices;
		double [] v = matrix.values;
		String file = path+"dt.json";

		StringBuilder res = new StringBuilder(ri.length+cp.length+v.length);
		
		res.append('{');
		String r = "{";
		String i = "\"i\": ["+ri[0]+" ";
		for(int ind=1; ind<ri.length; ind++) { i=i+", "+ri[ind]; }
		String p = "\"p\": ["+cp[0]+" ";
		for(int poi=1; poi<cp.length; poi++) { p=p+", "+cp[poi]; }
		String x = "\"x\": ["+(int)v[0]+" ";
		for(int val=1; val<v.length; val++) { x=x+", "+(int)v[val]; }
		r = r + i+"],"+p+"],"+x+"]}";
		
		writeAndZip(r, file);		
	}

	/**
	 * Number of words per topic kept by writeTopWords and writeTW.
	 */
	int topK = 20;
	
	/**
	 * Writes r as UTF-8 to file, then stores that file as a single entry, named by the part after
	 * the last '/', in file + ".zip". Each step reports its own failure; if the file cannot be
	 * opened, nothing is written or zipped.
	 */
	public void writeAndZip(String r, String file) {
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
			// the written file is zipped into file.zip next to it
			FileOutputStream dest = new FileOutputStream(file+".zip");
			   ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			   byte data[] = new byte[2048];
			   
			   FileInputStream fi =  new FileInputStream(file);
			   origin = new BufferedInputStream(fi, 2048);
			   // The entry name is the text after the last '/'. If the path has no '/',
			   // lastIndexOf gives -1 and the whole path becomes the name.
			   ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/")+1, file.length()));
			   out.putNextEntry(entry);
			   int count;
			   // Copies the file into the entry in chunks of up to 2048 bytes until read signals
			   // end of stream.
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
	 * Sort key for top-word lists: a higher weight sorts first, and equal weights sort by
	 * descending word. For example, "b" comes before "a", since -("a".compareTo("b")) is positive.
	 */
	class Word implements Comparable<Word>{
		public String word = "";
		public double weight = 0.0;
		public int id = -1;
		
		public int compareTo(Word o) {
			if(weight==o.weight) 
				return -word.compareTo(o.word);
			else 
				return weight < o.weight ? 1 : -1;
		}
		public String toString() {
			return word+","+weight;
		}
	}
	
	/**
	 * Sorts each topic's words by Word order and writes topK lines to topWords.txt. Line i lists
	 * "t,word,weight," for every topic t, giving each topic's i-th strongest word. System.out is
	 * redirected for the writing and restored at the end. If the file cannot be opened, the lines
	 * go to the original output and the failing close is swallowed.
	 */
	public void writeTopWords(String [] words, double [][] tw) {
		// builds arrays for words for each topic...
		Word [][] myWords = new Word[tw.length][tw[0].length];
		for(int t=0; t<tw.length; t++) {
			for(int i=0; i<tw[t].length; i++) {
				Word w = new Word();
				w.id = i;
				w.weight = tw[t][i];
				w.word = words[i];
				myWords[t][i] = w;
			}
		}

		// sorts word arrays by decreasing weights...
		for(int t=0; t<tw.length; t++) {
			Word [] tmp = myWords[t];
			Arrays.sort(tmp);
		}
		PrintStream originalOut = System.out;
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(path+"topWords.txt", false), true, "UTF-8");
			System.setOut(ps);			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		for(int i=0; i<topK && i<words.length; i++) {
			String next = "";
			for(int t=0; t<tw.length; t++) {
				next = next+ t+","+myWords[t][i].toString()+",";
			}
			System.out.println(next);
		}		
		try {
			ps.close();
		} catch (Exception e) { }
		System.setOut(originalOut);
	}
	
	/**
	 * Writes the same topWords.txt as writeTopWords and also returns the ids of each topic's ten
	 * strongest words. Each topic must therefore have at least ten words.
	 */
	public int [][] writeTopWords2(String [] words, double [][] tw) {
		int [][] res = new int[tw.length][10];
		
		// builds arrays for words for each topic...
		Word [][] myWords = new Word[tw.length][tw[0].length];
		for(int t=0; t<tw.length; t++) {
			for(int i=0; i<tw[t].length; i++) {
				Word w = new Word();
				w.id = i;
				w.weight = tw[t][i];
				w.word = words[i];
				myWords[t][i] = w;
			}
		}

		// sorts word arrays by decreasing weights...
		for(int t=0; t<tw.length; t++) {
			Word [] tmp = myWords[t];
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
		PrintStream originalOut = System.out;
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(path+"topWords.txt", false), true, "UTF-8");
			System.setOut(ps);			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		for(int i=0; i<topK && i<words.length; i++) {
			String next = "";
			for(int t=0; t<tw.length; t++) {
				next = next+ t+","+myWords[t][i].toString()+",";
			}
			System.out.println(next);
		}		
		try {
			ps.close();
		} catch (Exception e) { }
		System.setOut(originalOut);
		
		return res;
	}
	
	/**
	 * Writes {"alpha":[...],"tw":[{"weights":[...],"words":[...]},...]} to tw.json and its zip,
	 * with alpha repeated once per topic. For each topic, words are listed in vocabulary order,
	 * not by weight.
	 */
	public void writeTW (String [] words, double [][] tw, double alpha) {
		String twS = "\"tw\":[";

		String alphaS = "{\"alpha\":["+alpha;
		for(int t=1; t<tw.length; t++) alphaS = alphaS+","+alpha;			
		
		for(int t=0; t<tw.length; t++) {

			// compute threshold min for the topK values...
			double [] w = new double[tw[t].length];
			for(int i=0; i<tw[t].length; i++) {
				w[i] = tw[t][i];
			}
			Arrays.sort(w);
			if(topK>=w.length);
			// min is the topK-th largest weight, or the smallest one when there are fewer words.
			// For example, weights [0.1, 0.5, 0.3] with topK 2 sort to [0.1, 0.3, 0.5], so min =
			// 0.3.
			double min = w[Math.max(0, w.length-topK)];
			
			String wordsS = "\"words\":[";
			String weightsS = "{\"weights\":[";

			int next =0;
			for(int i=0; i<tw[t].length; i++) {
				if(tw[t][i]>=min) {
					next++;
					// Ties at min can select more than topK words; this cap keeps the first topK
					// in index order.
					if(next<=topK) {
					wordsS = wordsS+"\""+words[i]+"\",";
					weightsS = weightsS+tw[t][i]+",";
					}
				}					
			}
			// Removes the trailing comma. At least one word always qualifies, because min is
			// itself one of the weights.
			wordsS = wordsS.substring(0,wordsS.length()-1);
			wordsS = wordsS+"]}";
			weightsS = weightsS.substring(0,weightsS.length()-1);
			weightsS = weightsS+"],";

			twS = twS+weightsS+wordsS+",";
		}
		alphaS = alphaS+"],";
		twS = twS.substring(0,twS.length()-1);
		String r = alphaS+twS+"]}";		
		String file = path+"tw.json";
		writeAndZip(r, file);		
	}
	
	/**
	 * Makes the parameter available, so the user can chose it.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {

		// Registers the operator's parameters, then appends the random generator parameters, whose
		// seed settings doWork reads by name.
		List<ParameterType> types = super.getParameterTypes();

		// Zero is allowed as an iteration count; the value is passed unchanged to each sampler's
		// init.
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS, "Number of Iterations for Gibbs Sampling. If zero, we perform variational inference.", 0, Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_LEVELS,  "Number of levels in topics hierarchy.", 1, Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeInt(PARAMETER_PRUNE_LEVEL,  "Prune level.", 1, Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha parameter for Dirichlet", 0, Double.MAX_VALUE, 0.25));
		types.add(new ParameterTypeDouble(PARAMETER_BETA, "Beta parameter for Dirichlet", 0, Double.MAX_VALUE, 0.1));
		types.add(new ParameterTypeDouble(PARAMETER_GAMMA, "Gamma parameter for nCRP", 0, Double.MAX_VALUE, 0.1));
		types.add(new ParameterTypeString(PARAMETER_GROUP, "Attribute name for grouping the word counts.", true));
		ParameterType type = new ParameterTypeBoolean(PARAMETER_SUPER, "Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ", false, false);
		types.add(type);
		// The default is the index GAUSSIAN, so an untouched operator in supervised mode uses
		// SamplersSLDA.
		type = new ParameterTypeCategory(PARAMETER_LABEL, "Label distribution.", label, GAUSSIAN);
		type.setExpert(false);
		types.add(type);
		type = new ParameterTypeBoolean(PARAMETER_DFR, "Write results out for dfr browser", true, false);
		types.add(type);
		type = new ParameterTypeDirectory(PARAMETER_PATH, "Path for dfr files.","/home/user/work/Datasets/ResultData/acl2015/");
		types.add(type);
		
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}
	
	/**
	 * Empty entry point; the operator runs through doWork only.
	 */
	public static void main(String args[]) {
	 }
}
