/*
 * Fits an LDA topic model by variational EM on the bag-of-words example set from the first input
 * port. It then turns the per-document gamma values and the model's topic-word table into two
 * example sets: one row per document and one row per word, each holding a value per topic and the
 * index of the largest. The parameters are written into static fields of LdaInference and
 * LdaEstimate before runEm, so those settings are shared by every user of those classes. When the
 * dfr flag is set, the document-topic matrix, the topic-word weights and the top words per topic
 * are also written as files under the path directory, and the JSON files are zipped as well.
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
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TIntArrayList;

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
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.math3.distribution.GammaDistribution;
import org.knowceans.lda.LdaEstimate;
import org.knowceans.lda.LdaInference;
import org.knowceans.lda.LdaModel;

/**
 * SolreVex operator that runs variational LDA on a bag-of-words example set
 * and delivers the topic distributions of the documents and words.
 */

public class LDAVarInfOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations";

	static String PARAMETER_NUMTOPICS = "number_of_topics";

	static String PARAMETER_ALPHA = "alpha";
	
	/**
	 * Overwritten from the parameters at the start of each doWork; the initial values only hold
	 * before the first run.
	 */
	int iters = 2000;
	
	int numTopics = 4;
	
	double alpha = 0.25;
	
	static String PARAMETER_DFR = "dfr";
	
	static String PARAMETER_PATH = "path";

	/**
	 * Output directory for the writer methods, which read this field rather than the parameter;
	 * doWork resets it and makes sure it ends with a slash.
	 */
	String path = "/home/analyst/work/Datasets/ResultData/acl2015/";
	

	
	private final InputPort input = (InputPort) this.getInputPorts().createPort(
			"example set of documents as Bag-of-Words vectors with term occurrences");
	
	private final InputPort inputTest = (InputPort) this.getInputPorts().createPort(
			"example set of documents as Bag-of-Words vectors with term occurrences to be classified. (optional)");
	
	private final OutputPort outputWords = (OutputPort) this.getOutputPorts().createPort(
			"example set of word distributions for the topics");

	private final OutputPort outputDocs = (OutputPort) this.getOutputPorts().createPort(
			"example set of topic distributions for the documents");

	private OutputPort modelOutput = (OutputPort) this.getOutputPorts().createPort("cluster model");

	
	public LDAVarInfOperator(OperatorDescription description) {
		super(description);
		 // Registers a rule that advertises ClusterModel meta data on the model port.
		 getTransformer().addRule(new GenerateNewMDRule(modelOutput, new MetaData(ClusterModel.class)));
	}
	
	public void doWork() throws OperatorException {
		// Whether to use a local random seed
		boolean locSeed = getParameterAsBoolean(
				"use_local_random_seed");
		// the local seed
		int seed = getParameterAsInt("local_random_seed");
	
		// Stored in fields rather than locals because writeDT, writeTW and writeTopWords read path
		// from the field.
		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		path = getParameter(PARAMETER_PATH);
		
		// path and file names are built from this string, so it ends with the separator.
		if (!path.endsWith("/")) {
			path += "/";
		}
		
		TIntArrayList wordIds;
		TIntArrayList wordIdCounts;
		int numWords = 0;
		
		wordIds = new TIntArrayList();
		wordIdCounts = new TIntArrayList();
		// Word names are taken from the attributes of the first example, so the example set must
		// not be empty, and position i in words names word column i of every row.
		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);
		Example ex = exampleSet.getExample(0);
		//Get the attributes of the first example
		Attributes attr = ex.getAttributes();
		numWords = attr.size();
		String words[] = new String[numWords];
		int next = 0;
		
		for (Attribute att : attr) {
		    words[next++] = att.getName();
		}
		
		
	
		org.knowceans.lda.Corpus corpus  = new org.knowceans.lda.Corpus(exampleSet);
		
        double[][] gammas;
        // One row per document and one column per topic. After runEm the code reads this same
        // array as each document's topic weights, so it relies on runEm updating it in place.
        gammas = new double[exampleSet.size()][numTopics];
        Random rn = null;
        if (locSeed) {
        	rn = new Random(seed);
        }else{
        	rn = new Random();
        }
        
        // With shape 100 and scale 0.01 the mean is 1 and the variance is 0.01, so each start
        // value lies near 1 with a small random spread that separates the topics.
        GammaDistribution gm = new GammaDistribution(100, 0.01);
        for (int i = 0; i < gammas.length; i++) {
        	for (int j = 0; j < gammas[i].length; j++) {
        		gammas[i][j] = gm.sample();
        	}
        }
        LdaModel model = null;
	    try {
	    	// These are static fields, so the iteration caps and the 1e-6 thresholds stay set for
	    	// any later run in the same JVM.
	    	LdaInference.VAR_MAX_ITER = iters;
	    	LdaInference.VAR_CONVERGED = (float) 1e-6;
	    	LdaEstimate.EM_MAX_ITER = iters;
	    	LdaEstimate.EM_CONVERGED =(float) 1e-6;
	    	LdaEstimate.ESTIMATE_ALPHA = 1;
			LdaEstimate.INITIAL_ALPHA = alpha;
        	// Seeds the estimator's own generator so that a "random" start can be repeated when a
        	// local seed is chosen.
        	if (locSeed) {
        		LdaEstimate.rn = new Random(seed);
        	}else{
        		LdaEstimate.rn = new Random();
        	}
	    	model  = LdaEstimate.runEm("random", corpus, numTopics, gammas);
		} catch (Exception e) {
			throw new OperatorException("LDA estimation failed: " + e.getMessage(), e);
		}
	   	
	    boolean dfr = getParameterAsBoolean(PARAMETER_DFR);

	    
	  //create the output documents and send
	    double[][] probs = new double[numTopics][exampleSet.size()];
	    
	    //normalize 
	    for (int i = 0; i < exampleSet.size(); i++) {
	    	// Scales each document's gammas to sum to 1, for example gammas of 3 and 1 give N 4
	    	// and values 0.75 and 0.25.
	    	double N = 0;
	    	for (int j = 0; j < numTopics; j++) {
	    		N += gammas[i][j];
	    	}

	    	for (int j = 0; j < numTopics; j++) {
	    		probs[j][i] =  gammas[i][j]/N;
	    	}
	    }
	    
	    if (dfr) {
	    	writeDT(probs);
	    }
	    				
		// Columns are Doc (1-based index), Topic (index of the largest value) and one Topic_i
		// column per topic.
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i=0;i<numTopics;i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		}
		
		double[] preds = null; 
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		for (int i = 0; i < exampleSet.size(); i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), i+1);
			// A strict greater-than keeps the first topic on ties, so 0.4, 0.4, 0.2 gives topic 0;
			// if no value is above 0, Topic stays -1.
			int top = -1;
			double max = 0.0;
			for (int j = 0; j < numTopics; j++) {
				
				if (probs[j][i] > max) { 
					max = probs[j][i];
					top = j;
				}
				
				// Offset 2 skips the Doc and Topic columns.
				row.set(attributeList.get(2+j), probs[j][i]);
			}
			row.set(attributeList.get(1), top);
		}
		ExampleSet set = new SimpleExampleSet(table);
		outputDocs.deliver(set);
		
		
		//normalize
		probs = model.getClassWord();
		double N = 0;
		for (int i = 0; i < probs[0].length; i++) {
			N = 0;
			for (int j = 0; j < probs.length; j++) {
				N+= probs[j][i];
			}
			for (int j = 0; j < probs.length; j++) {
				probs[j][i] /= N; 
			}
		}
		
		if (dfr) {
			writeTW(words,probs, alpha);
			writeTopWords(words, probs);
		}
		
		attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i=0;i<numTopics;i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		}
		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		for (int i = 0; i < numWords; i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// A string attribute stores the index its mapping assigns to the word, not the text
			// itself.
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i+1);
			int top = -1;
			double max = 0.0;
			for (int j = 0; j < numTopics; j++) {
				
				if (probs[j][i] > max) { 
					max = probs[j][i];
					top = j;
				}
				
				// Offset 3 skips the Word, Word_id and Topic columns.
				row.set(attributeList.get(3+j), probs[j][i]);
			}
			row.set(attributeList.get(2), top);
			
		}
		
		set = new SimpleExampleSet(table);
		outputWords.deliver(set);
	}

	/**
	 * Prints one JSON object with arrays i, p and x to standard output. topics must be non-empty
	 * and pr must be at least as long; p is just 0 to n-1.
	 */
	public void writeDT(int[] topics, double[] pr) {
		String r = "{";
		String i = "\"i\":[" + topics[0];
		String p = "\"p\":[" + 0;
		String x = "\"x\":[" + pr[0];
		
		for (int d = 1; d < topics.length; d++) {
			i = i + "," + topics[d];
			p = p + "," + (d);
			x = x + "," + (int) (pr[d] * 1000);
		}
		
		r = r + i + "],"  + p + "],"  + x + "]}";
		System.out.println(r);
	}
	
	/**
	 * Transposes the topic-major matrix to documents by topics, storing each value times 100 cut
	 * to an integer (0.756 becomes 75). It then writes the column pointers, row indices and values
	 * of its CCSMatrix form as arrays p, i and x to dt.json and its zip. Each of these arrays must
	 * have at least one element, since element 0 is read directly.
	 */
	public void writeDT(double[][] td) {
		double[][] dt = new double[td[0].length][td.length];
		
		for (int i = 0; i < dt.length; i++) {
			for (int j = 0; j < dt[i].length; j++) {
				dt[i][j] = (int) (td[j][i] * 100);
			}
		}
		
		CCSMatrix ma = CCSMatrix.from2DArray(dt);
		
		int[] cp = ma.columnPointers;
		int[] ri = ma.rowIndices;
		double[] v = ma.values;
		String file = path  + "dt" + ".json";
		String r = "{";
		String i = "\"i\": [" + ri[0] + " ";
		for (int ind = 1; ind < ri.length; ind++) {
			i = i +  ", " + ri[ind];
		}
		String p = "\"p\": [" + cp[0] + " ";
		for (int poi = 1; poi < cp.length; poi++) {
			p = p +  ", " + cp[poi];
		}
		String x = "\"x\": [" + (int) v[0] + " ";
		for (int val = 1; val < v.length; val++) {
			x = x +  ", " + (int) v[val];
		}
		r = r + i + "],"  + p + "],"  + x + "]}";
		writeAndZip(r,file);
	}
	  
	/**
	 * Number of leading words per topic kept by writeTW and the number of rows written by
	 * writeTopWords.
	 */
	int topK = 40;
	
	/**
	 * Writes r to file as UTF-8 and then creates file plus ".zip" holding a single entry. Errors
	 * are printed, not thrown; if the file cannot be opened, the method returns without writing
	 * anything or creating a zip.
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
			// Reached only when the file was opened, so bw is not null here.
			bw.write(r);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		  try {
			// The writer must be closed before the file is read back below; otherwise buffered
			// text could be missing from the zip.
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

			        
			        // The entry is named with only the part after the last slash, so the archive
			        // holds no directory path.
			        ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1,file.length()));
			        out.putNextEntry(entry);
			        int count;

			        while ((count = origin.read(data, 0, 2048)) != -1) {
			          out.write(data, 0, count);
			        }
			        origin.close();


			  out.close();
	  
		  }catch(Exception e) {
			  e.printStackTrace();
		  }
	}
	
	/**
	 * Sorts by descending weight; words with equal weight come in reverse alphabetical order,
	 * because the string comparison is negated.
	 */
	class Word implements Comparable<Word> {
		public String word = "";
		public double weight = 0;
		public int id = -1;
		
		@Override
		public int compareTo(Word o) {
			if (weight == o.weight) {
				return -word.compareTo(o.word);
			}
			else return (weight < o.weight) ? 1 : -1;
		}
		
		public String toString() {
			return word + "," + weight;
		}
	}
	
	/**
	 * Sorts each topic's words by weight and writes up to topK lines to topWords.txt. Line i
	 * lists, for every topic t, "t,word,weight," of that topic's i-th best word.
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

		
		// Standard output is redirected so that println goes to the file, and it is put back at
		// the end.
		PrintStream originalOut = System.out;
	    PrintStream ps;
		try {
			ps = new PrintStream(
			        new FileOutputStream(
			                path + "topWords" + ".txt", false),
			        true, "UTF-8");
			System.setOut(ps);

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		for (int i = 0; i < topK && i < words.length; i++) {
			String next = "";
			for (int t = 0; t < tw.length; t++) {
				next = next + t + "," + myWords[t][i].toString() + ",";
			}
			System.out.println(next);
		}
		
		System.setOut(originalOut);
	}

	/**
	 * Builds JSON with alpha repeated once per topic and, for each topic, the weights and words
	 * whose value is at least its topK-th largest value. Words keep their column order, not their
	 * sorted order, and ties at the threshold can keep more than topK words.
	 */
	public void writeTW(String[] words, double[][] tw, double alpha) {

		String twS = "\"tw\":[";
		String alphaS = "{\"alpha\":[" + alpha;
		for (int t = 1; t < tw.length; t++) {
			alphaS += "," +  alpha;
		}
		for (int t = 0; t < tw.length; t++) {
			double[] w = new double[tw[t].length];
			for (int i = 0; i < tw[t].length; i++) {
				w[i] = tw[t][i];
			}
			Arrays.sort(w);
			
			double min = 0;
			// with fewer than topK words every word is kept
			if (topK >= w.length) {
				min = w[0];
			} else {
				// In ascending order, with 100 words and topK 40 this picks w[60], the 40th
				// largest value.
				min = w[w.length - topK];
			}
			String wordsS = "\"words\":[";
			String weightsS = "{\"weights\":[";
			
			for (int i = 0; i < tw[t].length; i++) {
				if (tw[t][i] >= min) {
					wordsS += "\"" + words[i] + "\"" + ",";
					weightsS += tw[t][i] + ",";
				} 
			}
			// At least the word holding min passes the test, so there is always a trailing comma
			// to strip.
			wordsS = wordsS.substring(0, wordsS.length()-1);
			wordsS = wordsS + "]}";
			weightsS = weightsS.substring(0,weightsS.length() -1);
			weightsS = weightsS + "],";		
			twS += weightsS + wordsS + ",";
		}
		
		alphaS = alphaS + "],";
		twS = twS.substring(0,twS.length()-1);
		String r = alphaS + twS + "]}";
		
		
		String file = path  + "tw" + ".json";
		writeAndZip(r, file);
	}
	  
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Bounds: iterations at least 0, topics at least 1 and alpha at least 0.
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
				"Number of Iterations for Gibbs Sampling. If zero, we perform variational inference.", 0, Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS,
				"Number of Topics.", 1,
				Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha parameter for Dirichlet",
				0.0, Double.MAX_VALUE, 0.25));
		types.add(new ParameterTypeBoolean(PARAMETER_DFR,
				"Write results out for dfr browser", true, false));
		types.add(new ParameterTypeDirectory(PARAMETER_PATH, "Path for dfr files.", "/home/analyst/work/Datasets/ResultData/acl2015/"));

		// Adds the seed parameters that doWork reads by name, use_local_random_seed and
		// local_random_seed.
		types.addAll(RandomGenerator
				.getRandomGeneratorParameters(this));

		return types;
	}
	
	public static void main(String[] args) {
		
	}
}
