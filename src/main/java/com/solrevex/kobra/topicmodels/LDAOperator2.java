/*
 * Trains a topic model over bag-of-words documents and publishes the results as example sets on
 * the operator's output ports, optionally also writing browser files to a directory. doWork reads
 * the parameters, expands each document's term counts into parallel document-id and word-id token
 * lists, picks a sampler from the supervised flag, the label distribution choice and which
 * optional inputs are present, runs its Gibbs sampling, and then turns its distributions and
 * counts into tables. The writeDT, writeTW and writeTopWords helpers use the path field that
 * doWork sets, so they must run after doWork has read the parameters. writeAndZip writes each JSON
 * text to a file and then zips it.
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
 * The fields iters, numTopics, alpha, beta, path, seed and locSeed are overwritten from the
 * parameters at the start of each doWork, so their initial values only matter to code that runs
 * before it.
 */
public class LDAOperator2 extends Operator{

	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_BETA = "beta";
	static String  PARAMETER_GROUP = "group";
	static String  PARAMETER_SUPER  = "supervised";
	static String PARAMETER_LABEL  = "label distribution";
	/**
	 * Choices of the label distribution parameter; the parameter value is a position in this
	 * array, so BETA and GAUSSIAN match positions 0 and 1.
	 */
	static String label[] = {"Beta", "Gaussian"};
	static int BETA = 0;
	static int GAUSSIAN = 1;
	/**
	 * Compared against the same parameter position as BETA and GAUSSIAN to pick the Gompertz
	 * samplers.
	 */
	static int GOMPERTZ = 2;
	static int GOMPERTZUNI = 3;
	
	int iters = 2000;   // number of iterations
	int numTopics = 4;  // number of topics
	double alpha = 0.25;  // hyperparameter controlling sparsity of topics	
	double beta = 0.1;  // hyperparameter controlling sparsity of terms
	
	
	static String  PARAMETER_DFR  = "dfr";
	static String PARAMETER_PATH = "path";
	String path = "/home/jdoe/work/Datasets/ResultData/acl2015/";

	int seed = 1992;
	boolean locSeed = false;
	/**
	 * Required input; the other inputs are read with getDataOrNull and may be absent.
	 */
	private final InputPort input = getInputPorts().createPort("example set of documents as Bag-of-Words vectors with term occurrences");
	private final InputPort inputTest = getInputPorts().createPort("example set of documents as Bag-of-Words vectors with term occurrences to be classified. (optional)");
	private final InputPort inputGroup = getInputPorts().createPort("example set of groups for each document (optional)");
	//labels as example set
	private final InputPort inputLabels = getInputPorts().createPort("example set containing labels for each document (deprecated)");
	private final InputPort inputSources = getInputPorts().createPort("example set indicating sources from the documents (deprecated)");
	
	private final OutputPort outputWordsProbs = getOutputPorts().createPort("example set of word distributions for the topics");
	private final OutputPort outputDocs = getOutputPorts().createPort("example set of topic distributions for the documents");
	private final OutputPort outputWordsCounts = getOutputPorts().createPort("example set of word topics assignments");
	private final OutputPort outputTopicCounts = getOutputPorts().createPort("example set of counts of topics");
	private final OutputPort outputPi = getOutputPorts().createPort("example set of estimited Beta parameters, if labels are Beta distributed");
	
	
	private OutputPort modelOutput = getOutputPorts().createPort("cluster model");

	
	
	public LDAOperator2(OperatorDescription description) {
		super(description);
		// Declares ClusterModel meta data for modelOutput so that downstream operators see its
		// type before execution.
		getTransformer().addRule(new GenerateNewMDRule(modelOutput, new MetaData(ClusterModel.class)));
	}

	/**
	 * Reads parameters and inputs, builds the token lists, selects and runs a sampler, then
	 * delivers the Pi table (only in the time sampler case), then the document-topic, topic-word,
	 * word-topic count and topic count tables in that order, writing browser files along the way
	 * when dfr is set.
	 */
	public void doWork() throws OperatorException {
		
		locSeed = this.getParameterAsBoolean("use_local_random_seed");
		this.seed = getParameterAsInt("local_random_seed");
		iters = this.getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics =  this.getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = this.getParameterAsDouble(this.PARAMETER_ALPHA);
		beta = this.getParameterAsDouble(this.PARAMETER_BETA);
		path = this.getParameter(this.PARAMETER_PATH);
		// Makes path usable as a prefix for file names, e.g. "out" becomes "out/" on Unix; an
		// empty path stays empty, so files land in the working directory.
		if(!path.isEmpty() && !path.endsWith("/") && !path.endsWith(File.separator)) path += File.separator;
		boolean supervised =  this.getParameterAsBoolean(this.PARAMETER_SUPER);
		
		
		// Parallel lists: entry n holds the document and the word of the n-th token, so both must
		// always grow together.
		TIntArrayList wordToken = new TIntArrayList();
		TIntArrayList docToken = new TIntArrayList();
		
		int numWords = 0;
		
		
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		
		// Example 0 fixes the vocabulary: numWords is its attribute count, so the set must hold at
		// least one document and every document must share this attribute layout.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		numWords = attr.size();
		
		
		String[] words = new String[numWords];
		
		double[] labels = null;
		
		// labels stays null unless a label attribute is set; the sampler choice below treats null
		// as data without labels.
		if(attr.getLabel()!= null){
		   labels = new double[exampleSet.size()];
		}
		int doc_lengths[] = new int[exampleSet.size()];
		for(int i = 0; i<exampleSet.size(); i++){
			int docId = i;
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();
			if(attr.getLabel()!= null){
				   labels[i] = ex.getLabel();
			}

			//the next attribute index to be updated
			int nextAtt = 0;
			int j = 0;
			// Word ids are attribute positions in iteration order; a count c adds c tokens
			// truncated to an integer, e.g. 3.0 adds three tokens of word j to document i and 2.7
			// adds two.
			for(Attribute att:attr){
				words[j] = att.getName();
				int wordId = j;
				j++;
				double frequ = 0.0;
				if((frequ = ex.getValue(att)) !=0.0){
					for(int k = 0; k<(int) frequ; k++){
						doc_lengths[i] ++;
						docToken.add(docId);
						wordToken.add(wordId);
					}
				}
				
			}
				
		}
		
		// Training tokens are all appended before any test token, so the first trainTokens entries
		// of both lists belong to training documents only.
		int trainSize = exampleSet.size();
		int trainTokens = docToken.size();
		
		//testing data
		ExampleSet test = inputTest.getDataOrNull(ExampleSet.class);
		// Test documents follow the training documents, with ids from trainSize on.
		int numDocs = trainSize + (test == null ? 0 : test.size());
		// Grows the lengths array with zeros for the test documents, which the loop below fills
		// in.
		doc_lengths = Arrays.copyOf(doc_lengths, numDocs);
		if(test != null){
			for(int i = 0; i<test.size(); i++){
				int docId = trainSize + i;
				ex = test.getExample(i);
				attr = ex.getAttributes();					
				int j = 0;
				// Test columns must line up with the training vocabulary, since j indexes words
				// and words[j] is overwritten with the test attribute name; a test set with more
				// attributes than example 0 overruns the array.
				for(Attribute att:attr){
					words[j] = att.getName();
					int wordId = j;
					j++;
					double frequ = 0.0;
					if((frequ = ex.getValue(att)) !=0.0){
							for(int k = 0; k<(int) frequ; k++){
								doc_lengths[docId]++;
								docToken.add(docId);
								wordToken.add(wordId);
							}
	
					}
				}
			}			
		}

		//read date data
		ExampleSet exampleSet2 = inputLabels.getDataOrNull(ExampleSet.class);
		double[] times = null;
		if(exampleSet2 != null){
			times = new double[exampleSet2.size()];
			ex = exampleSet2.getExample(0);
			attr = ex.getAttributes();
			// times[i] takes the date attribute of row i, so these rows are expected to align with
			// the training documents.
			for(int i = 0; i<exampleSet2.size(); i++){
				ex = exampleSet2.getExample(i);
				times[i] = ex.getValue(attr.get("date"));
			}
		}
		
		//read source data
		ExampleSet exampleSet3 = inputSources.getDataOrNull(ExampleSet.class);
		int[] UniqueDocIds = null;
		if(exampleSet3 != null){
			UniqueDocIds  = new int[exampleSet3.size()];
			ex = exampleSet3.getExample(0);
			attr = ex.getAttributes();
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			int id = 0;
			// Maps each source, cut at its first ':', to an id numbered from 1 in order of first
			// appearance; e.g. sources a:1, b, a:2 give ids 1, 2, 1.
			for(int i = 0; i<exampleSet3.size(); i++){
				ex = exampleSet3.getExample(i);
				String next = ex.getNominalValue(attr.get("source"));
				if(next.contains(":")){
					next = next.substring(0, next.indexOf(":"));
				}
				if(map.containsKey(next)){
					UniqueDocIds[i] = map.get(next);
				}
				else{
					id++;
					UniqueDocIds[i] = id;
					map.put(next, id);
				}
			}
		}	
		
		Random rand = new Random();
		 
			SamplersLDA e = null;
			// The time samplers model the training documents only, as test documents have no times.
			int[] trainDocs = docToken.toArray(0, trainTokens), trainWords = wordToken.toArray(0, trainTokens);
			// Position of the chosen label distribution in label; values other than BETA, GOMPERTZ
			// and GOMPERTZUNI take the multi-label branch.
			int l = this.getParameterAsInt(this.PARAMETER_LABEL);
			// Time samplers take the labels as times when a label attribute exists, otherwise the
			// dates input; without either, the BETA and GOMPERTZ branches fall back to plain LDA
			// over all documents, test ones included.
			if(supervised){
				if(l == this.GOMPERTZUNI){
					if (labels!= null){
						times = labels;
						e = new SamplersGBTLDA();
						((SamplersGBTLDA) e).init(trainDocs, trainWords,  times, UniqueDocIds, numTopics, numWords, exampleSet.size(), iters, beta, alpha,locSeed, seed);
					}
					else {
						if(exampleSet2 != null){
							e = new SamplersGBTLDA();
							
							((SamplersGBTLDA) e).init(trainDocs, trainWords,  times, UniqueDocIds, numTopics, numWords, exampleSet.size(), iters, beta, alpha,locSeed, seed);
						}
					}
				}
				else{
					//for labels with beta
					if(l == this.BETA){
							if(labels != null){
								times = labels;
								e = new SamplersDTLDA();
								((SamplersDTLDA) e).init(trainDocs, trainWords,  times, UniqueDocIds, numTopics, numWords, exampleSet.size(), iters, beta, alpha,locSeed, seed);
							}
							else{
								if(exampleSet2 != null){
									e = new SamplersDTLDA();
									((SamplersDTLDA) e).init(trainDocs, trainWords,  times, UniqueDocIds, numTopics, numWords, exampleSet.size(), iters, beta, alpha,locSeed, seed);
								}
								else{
									e = new SamplersLDA();
									e.init(docToken.toArray(), wordToken.toArray(),  numTopics, numWords, numDocs, iters, beta, alpha, locSeed, seed);
								}
							}	
					}	
					else if(l == GOMPERTZ){
						if(labels != null){
							times = labels;
							e = new SamplersGTLDA();
							((SamplersGTLDA) e).init(trainDocs, trainWords,  times, UniqueDocIds, numTopics, numWords, exampleSet.size(), iters, beta, alpha,locSeed, seed);
						}
						else{
							if(exampleSet2 != null){
								e = new SamplersGTLDA();
								((SamplersGTLDA) e).init(trainDocs, trainWords,  times, UniqueDocIds, numTopics, numWords, exampleSet.size(), iters, beta, alpha,locSeed, seed);
							}
							else{
								e = new SamplersLDA();
								e.init(docToken.toArray(), wordToken.toArray(),  numTopics, numWords, numDocs, iters, beta, alpha, locSeed, seed);
							}
						}	
					}
					//for labels with the multi labels
					else{
						if(labels == null){
							if(exampleSet2 != null){
								e = new SamplersSLDA();
								// Dates act as labels here; copyOf pads them with zeros up to
								// numDocs, and start_test marks where the test documents begin.
								labels = Arrays.copyOf(times, numDocs);
								((SamplersSLDA) e).init(docToken.toArray(), wordToken.toArray(),  numTopics, numWords, numDocs, iters, beta, alpha, labels, doc_lengths, locSeed, seed);
								((SamplersSLDA) e).start_test = trainSize;
							}
							//for finding a dataset without labels
							else{
								e = new SamplersLDA();
								e.init(docToken.toArray(), wordToken.toArray(),  numTopics, numWords, numDocs, iters, beta, alpha, locSeed, seed);
							}	
						}
						else{
							e = new SamplersSLDA();
							// Pads labels with zeros for the test documents so the array covers
							// all numDocs; e.g. 10 training and 3 test documents give 13 entries,
							// the last three 0.
							labels = Arrays.copyOf(labels, numDocs);
							((SamplersSLDA) e).init(docToken.toArray(), wordToken.toArray(),  numTopics, numWords, numDocs, iters, beta, alpha, labels, doc_lengths, locSeed, seed);
							((SamplersSLDA) e).start_test = trainSize;
						
						}
					}		
				}			
			}else{
				// Unsupervised case: plain LDA over training and test tokens together.
				e = new SamplersLDA();
				e.init(docToken.toArray(), wordToken.toArray(),  numTopics, numWords, numDocs, iters, beta, alpha, locSeed, seed);
			}
			
			// Every output below is read from e after sampling, so this call must come first.
			e.GibbsSampling();
			
		//write dynamic and general topics for the dfr-browser
			boolean dfr = this.getParameterAsBoolean(PARAMETER_DFR);
			// Reads Pi and assigned times through the time sampler classes when supervised with
			// dates, or with labels under a Beta or Gompertz choice.
			if((exampleSet2 != null || (labels != null && l == this.BETA) || (labels != null && l == this.GOMPERTZ) || (labels != null && l == this.GOMPERTZUNI)) && supervised) {
			
				double[][] pi = null;
				// The Gompertz choices read Pi through SamplersGTLDA, so the sampler built for
				// them must be that class or one of its subclasses.
				if(l == GOMPERTZ || l == GOMPERTZUNI ){
					pi = ((SamplersGTLDA) e).getPi();
				} 
				else{
					pi = ((SamplersDTLDA) e).getPi();
					for(int i = 0 ; i < pi.length; i++){
						for(int j =0; j < pi[i].length; j++){
						}
					}
				}
			
				List<Attribute> attributeList = new ArrayList<Attribute>();
			
				attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
				attributeList.add(AttributeFactory.createAttribute("alpha", Ontology.NUMERICAL));
				attributeList.add(AttributeFactory.createAttribute("beta", Ontology.NUMERICAL));

				MemoryExampleTable table = new MemoryExampleTable(attributeList);	
				DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
	
				// One row per entry of pi, with the topic numbered from 1 and the pair pi[i][0],
				// pi[i][1] stored as alpha and beta.
				for(int i = 0 ; i < pi.length; i++){
					DataRow row = factory.create(table.getNumberOfAttributes());
					row.set(attributeList.get(0), i+1);
					row.set(attributeList.get(1), pi[i][0]);
					row.set(attributeList.get(2), pi[i][1]);
					table.addDataRow(row);
				}
				ExampleSet set = new SimpleExampleSet(table);
						
				outputPi.deliver(set);
				
			
				if(dfr){
					TDoubleArrayList[] assigned = null;
					if(l == GOMPERTZ || l == GOMPERTZUNI){
						assigned = ((SamplersGTLDA) e).getAssignedTimes();
					}
					else{
						assigned = ((SamplersDTLDA) e).getAssignedTimes();	
					}		
				
					try {
						// One file per entry of assigned, named t1times.txt, t2times.txt and so
						// on; each line holds the 1-based topic, the 1-based position and the
						// time.
						for(int i = 0; i<assigned.length; i++){
							BufferedWriter bw = new BufferedWriter(new FileWriter(path+"t"+(i+1)+"times.txt"));
							String lines = "";
							for(int j =0;j<assigned[i].size(); j++){
								lines = (i+1)+","+(j+1)+","+assigned[i].get(j)+"\n";
								bw.write(lines);
							}
							bw.close();
						}
					} catch (IOException err) {
						// A failed write is only printed; the remaining outputs are still
						// delivered.
						err.printStackTrace();
					}
				}
			}
			//write the document-topic distributions
		double[][] probs = e.documentDistribution();
		if(dfr){
			writeDT(probs);
		}
		
		List<Attribute> attributeList = new ArrayList<Attribute>();
		
		attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i = 0; i<numTopics; i++){
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		}
		
		double[] preds = null;
		// Only SamplersSLDA predicts labels; the time samplers that extend it take the labels as
		// times and predict nothing.
		if(labels!=null && supervised && e.getClass() == SamplersSLDA.class){
			attributeList.add(AttributeFactory.createAttribute("Label", Ontology.NOMINAL));
			attributeList.add(AttributeFactory.createAttribute("Prediction", Ontology.NOMINAL));
			preds = ((SamplersSLDA) e).getPredictions();
		}
		
		MemoryExampleTable table = new MemoryExampleTable(attributeList);	
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		
		// Rows cover only the training documents, although probs also holds the test documents
		// appended after them.
		for(int i = 0; i<exampleSet.size(); i++){
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), i+1);
			// Argmax with a strict comparison: ties keep the lower topic, and if every probability
			// is 0 the Topic column stays -1; e.g. probabilities 0.2, 0.5, 0.5 give topic 1.
			int top = -1;
			double max = 0;
			for(int j = 0; j<numTopics; j++){
				if(probs[j][i]>max){
					max = probs[j][i];
					top =j;
				}
				row.set(attributeList.get(2+j), probs[j][i]);
			}
			row.set(attributeList.get(1), top);
			if(preds != null){
				// Label and prediction are stored as nominal strings such as "1.0", each mapped
				// through its own attribute's mapping.
				row.set(attributeList.get(attributeList.size()-2), attributeList.get(attributeList.size()-2).getMapping().mapString(labels[i]+""));
				row.set(attributeList.get(attributeList.size()-1), attributeList.get(attributeList.size()-1).getMapping().mapString(preds[i]+""));
			}
		} 
		
		ExampleSet set = new SimpleExampleSet(table);
		
		outputDocs.deliver(set);
		//write topic-word distributions
		probs = e.wordDistribution();
		// wt is indexed [topic][word], the same way as probs.
		int[][] wt = e.getWordTopicCounts();
		if(dfr){
			writeTW(words, probs, alpha);
			writeTopWords(words, probs);
		}
		
		attributeList = new ArrayList<Attribute>();
		
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i = 0; i<numTopics; i++){
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		}
		
		table = new MemoryExampleTable(attributeList);	
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		
		// Word_id is 1-based while the word ids in the token lists start at 0; topic probabilities
		// sit after the three leading columns, at 3+j.
		for(int i = 0; i<numWords; i++){
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i+1);
			int top = -1;
			double max = 0;
			for(int j = 0; j<numTopics; j++){
				if(probs[j][i]>max){
					max = probs[j][i];
					top =j;
				}
				row.set(attributeList.get(3+j), probs[j][i]);
			}
			row.set(attributeList.get(2), top);
		}
		
		set = new SimpleExampleSet(table);
		outputWordsProbs.deliver(set);
		
		attributeList = new ArrayList<Attribute>();
		
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		for(int i = 0; i<numTopics; i++){
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		}
		
		table = new MemoryExampleTable(attributeList);	
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		
		for(int i = 0; i<numWords; i++){
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i+1);
			int top = -1;
			double max = 0;
			for(int j = 0; j<numTopics; j++){
				if(probs[j][i]>max){
					max = probs[j][i];
					top =j;
				}
				// Columns start at 2 here because this table has no Topic column; the values come
				// from wt, not from probs.
				row.set(attributeList.get(2+j), wt[j][i]);
			}
			
		}
		
		set = new SimpleExampleSet(table);
		outputWordsCounts.deliver(set);
		
		int[] t = e.getTopicCounts();
		
		attributeList = new ArrayList<Attribute>();
		for(int i = 0; i<numTopics; i++){
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		}
		
		table = new MemoryExampleTable(attributeList);	
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		
			// A single row holding the value of t for each topic.
			DataRow row = factory.create(table.getNumberOfAttributes());
			
			
			
			for(int j = 0; j<numTopics; j++){
				row.set(attributeList.get(j), t[j]);
			}

			table.addDataRow(row);
		
		set = new SimpleExampleSet(table);
		outputTopicCounts.deliver(set);
		
		
	}
	
	/**
	 * Prints one JSON object to standard output: i lists the topics, p the positions 0 to n-1, and
	 * x the first weight as given, followed by each later weight times 1000 and truncated, e.g.
	 * 0.0456 becomes 45. Both arrays need at least one entry.
	 */
	public void writeDT(int topics[], double[] pr){
		String r = "{";
		String i = "\"i\":["+topics[0];
		String p = "\"p\":[0";
		String x = "\"x\":["+pr[0];
		for(int d = 1; d < topics.length; d++){
			i += ","+topics[d];
			p += ","+d;
			x += ","+(int)(1000 * pr[d]);
		}
		r += i+"]"+","+p+"]"+","+x+"]}";
		System.out.println(r);
	}
	
	/**
	 * Transposes td from [topic][document] to [document][topic], scales each value to a truncated
	 * percentage (0.376 becomes 37), and writes the compressed column arrays of the result as JSON
	 * with keys i, p and x to dt.json under path, plus a zip. ri, cp and v must be non-empty
	 * because their first entries are read directly.
	 */
	public void writeDT(double[][] td){
		double[][] dt = new double[td[0].length][td.length];
		for(int i = 0; i<dt.length; i++)
			for(int j = 0; j<dt[i].length; j++){
				dt[i][j] = (int)(100*td[j][i]);
			}
		CCSMatrix ma = CCSMatrix.from2DArray(dt);
		int cp[] = ma.columnPointers;
		int ri[] = ma.rowIndices;
		double[] v = ma.values;
		String file = path+"dt.json";
		// The capacity is only an initial size; the builder grows as needed.
		StringBuilder res = new StringBuilder(ri.length + cp.length + v.length);
		res.append('{');
		// compressed column layout: row indices, column pointers, values
		res.append("\"i\": ["+ri[0]+" ");
		for(int ind = 1; ind<ri.length; ind++){
			res.append(", "+ri[ind]);
		}
		res.append("],");
		res.append("\"p\": ["+cp[0]+" ");
		for(int poi = 1; poi<cp.length; poi++){
			res.append(", "+cp[poi]);
		}
		res.append("],");
		res.append("\"x\": ["+(int)v[0]+" ");
		for(int val = 1; val<v.length; val++){
			res.append(", "+(int)v[val]);
		}
		res.append("]}");
			
		// call function to write out the results
		writeAndZip(res.toString(), file);	
	}
	
	/**
	 * Produces the same i, p and x JSON as writeDT but builds it by string concatenation, and
	 * writes it to the same dt.json, replacing any earlier file.
	 */
	public void writeDT2(double[][] td){
		double[][] dt = new double[td[0].length][td.length];
		for(int i = 0; i<dt.length; i++)
			for(int j = 0; j<dt[i].length; j++){
				dt[i][j] = (int)(100*td[j][i]);
			}
		CCSMatrix ma = CCSMatrix.from2DArray(dt);
		int cp[] = ma.columnPointers;
		int ri[] = ma.rowIndices;
		double[] v = ma.values;
		String file = path+"dt.json";
		StringBuilder res = new StringBuilder(ri.length + cp.length + v.length);
		res.append('{');
		String r = "{";
		String i = "\"i\": ["+ri[0]+" ";
		for(int ind = 1; ind<ri.length; ind++){
			i+= ", "+ri[ind];
		}
		
		String p = "\"p\": ["+cp[0]+" ";
		for(int poi = 1; poi<cp.length; poi++){
			p += ", "+cp[poi];
		}
		
		String x = "\"x\": ["+(int)v[0]+" ";
		for(int val = 1; val<v.length; val++){
			x += ", "+(int)v[val];
		}
		r += i+"],"+p+"],"+x+"]}";
			
		// call function to write out the results
		writeAndZip(r, file);	
	}
	
	/**
	 * Number of top words kept per topic by writeTW and writeTopWords.
	 */
	int topK = 40;
	
	/**
	 * Writes r as UTF-8 to file, then writes file.zip, which holds one entry with that text copied
	 * in 2048-byte chunks. Errors are printed rather than thrown; if the file cannot be opened, no
	 * zip is made.
	 */
	public void writeAndZip(String r, String file){

		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(file), "UTF-8"));
			} catch (IOException err) {
			err.printStackTrace();
			return;
		}

		try {
			bw.write(r);
		} catch (IOException e) {
			e.printStackTrace();
		}
	        
		try {
			bw.close();
		} catch (IOException err) {
			err.printStackTrace();
		}
		try {
			  BufferedInputStream origin = null;
		      FileOutputStream dest = new FileOutputStream(file+".zip");
		      ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		      byte data[] = new byte[2048];
		     	          
			  FileInputStream fi = new FileInputStream(file);
			  origin = new BufferedInputStream(fi, 2048);
		      // The entry name is the part after the last '/', e.g. out/dt.json gives dt.json;
		      // when there is no '/', the whole name is used.
		      ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/")+1, file.length()));
		      out.putNextEntry(entry);
		      int count;
		
		      while ((count = origin.read(data, 0, 2048)) != -1) {
		      	out.write(data, 0, count);
		      }
		      origin.close();
		      out.close();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Orders words by descending weight, so Arrays.sort puts the heaviest first; equal weights
	 * fall back to reverse alphabetical order. E.g. weights 0.5 and 0.3 sort 0.5 first, and two
	 * words of equal weight sort b before a.
	 */
	class Word implements Comparable<Word>{
		public String word = "";
		public double weight = 0;
		public int id = -1;
		 @Override
         public int compareTo(Word o) {
			 if(weight == o.weight){
				return - word.compareTo(o.word);
			 }
             return weight < o.weight ? 1 : -1;
         }
		 public String toString(){
			 return word+","+weight;
		 }
	}


	/**
	 * Sorts each topic's words by weight and writes topWords.txt under path, one line per rank up
	 * to topK. Line i lists, for every topic, the topic index and its i-th word and weight, each
	 * followed by a comma. Each row of tw must have one entry per word.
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
		
		for (int t = 0; t < myWords.length; t++) {
			Word[] tmp = myWords[t];
			Arrays.sort(tmp);
		}

		
		// Standard output is redirected so that println writes to the file, and it is restored at
		// the end.
		PrintStream original = System.out;
		PrintStream ps = null;
		try {
			ps = new PrintStream(new FileOutputStream(path+"topWords.txt", false), true, "UTF-8");
			System.setOut(ps);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < topK && i < words.length; i++) {

			String next = "";

			for (int t = 0; t < tw.length; t++) {
				next += t+ "," + myWords[t][i].toString() + ",";
			}
			System.out.println(next);

		}
		
		// If the file could not be opened, the lines above went to the unchanged standard output,
		// and the close of the null stream is swallowed here.
		try{ ps.close();}catch(Exception e){}
		System.setOut(original);

	}
	/**
	 * Writes tw.json under path with one alpha entry per topic, all equal to alpha, and for each
	 * topic its top weights with the matching words, listed in vocabulary order rather than by
	 * weight.
	 */
	public void writeTW(String[] words, double[][] tw, double alpha){
		
		
		String twS = "\"tw\":[";
		String alphaS = "{\"alpha\":["+alpha;
		for(int t = 1; t<tw.length; t++){
			alphaS+=","+alpha;
		}
		for(int t = 0; t<tw.length; t++){
			double[] w = new double[tw[t].length];
			for(int i = 0; i<tw[t].length; i++){
				w[i]= tw[t][i];
			}
			Arrays.sort(w);
			double min;
			// min is the topK-th largest weight, e.g. w[60] for 100 words and topK 40. Every word
			// weighing at least min is kept, so ties at the cutoff can yield more than topK words.
			if(topK>= w.length){
				// fewer words than topK: keep all of them
				min = w[0];
			}
			else{
				min = w[w.length-topK];
			}
			String wordsS = "\"words\":[";
			String weightsS = "{\"weights\":[";
			for(int i = 0; i<tw[t].length; i++){
				if(tw[t][i]>= min){
					wordsS += "\""+words[i]+"\",";
					weightsS += tw[t][i]+",";
				}
			}
			// Drops the trailing comma before closing the list; at least one word always passes
			// the test, since min is one of the weights.
			wordsS = wordsS.substring(0, wordsS.length()-1);
			wordsS += "]}";
			weightsS = weightsS.substring(0, weightsS.length()-1);
			weightsS += "],";
			twS += weightsS + wordsS+",";
		}
		alphaS += "],";
		twS = twS.substring(0, twS.length()-1);
		String r = alphaS+twS+"]}";

		writeAndZip(r, path+"tw.json");

	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds the parameters that doWork reads, with their ranges and defaults: e.g. iterations
		// from 0 with default 2000, and topics from 1 with default 5. The random generator
		// parameters come last, and the label distribution defaults to GAUSSIAN, position 1 in
		// label.
		List<ParameterType> types = super.getParameterTypes();
		
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS, "Number of Iterations for Gibbs Sampling. If zero, we perform variational inference.",0, Integer.MAX_VALUE,2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS, "Number of Topics.", 1, Integer.MAX_VALUE,5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha parameter for Dirichlet", 0, Double.MAX_VALUE, 0.25));
		types.add(new ParameterTypeDouble(PARAMETER_BETA, "Beta parameter for Dirichlet", 0, Double.MAX_VALUE, 0.1));
		types.add(new ParameterTypeString(PARAMETER_GROUP, "Attribute name for grouping the word counts."));
		types.add(new ParameterTypeBoolean(PARAMETER_SUPER, "Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ", false, false));
		ParameterType type = new ParameterTypeCategory(PARAMETER_LABEL, "Label distribution.", label, GAUSSIAN);
		type.setExpert(false);
		types.add(type);
		
		types.add(new ParameterTypeBoolean(PARAMETER_DFR, "Write results out for dfr browser", true, false));
		types.add(new ParameterTypeDirectory(PARAMETER_PATH, "Path for dfr files.", "/home/jdoe/work/Datasets/ResultData/acl2015/"));
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
	
	public static void main(String[] args) {
		
			  	
	}
	

}
