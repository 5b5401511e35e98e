/*
 * Holds the ports, parameter definitions and output writers for topic model results. The writers
 * produce a document-topic matrix as sparse-column JSON, topic-word weights as JSON, and a
 * top-words text file. writeDT(double[][]) and writeTW both pass their text to writeAndZip, which
 * saves the file and a zip copy next to it. writeTopWords sends its lines through a temporarily
 * redirected System.out. The int fields hold default settings next to the parameter keys declared
 * here.
 */
package com.solrevex.kobra.topicmodels;

import com.solrevex.kobra.data.CCSMatrix;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.RandomGenerator;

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
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LDABaseOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_ALPHA = "alpha";
	int iters = 2000;
	int numTopics = 4;
	double alpha = 0.25;
	
	static String 	PARAMETER_DFR = "dfr";
	static String 	PARAMETER_PATH = "path";
	String 	path = "/home/analyst/work/Datasets/ResultData/acl2015/";

	int seed = 1992;
	boolean locSeed = false;
	
	protected final InputPort input = getInputPorts().createPort( "example set of documents as Bag-of-Words vectors with term occurrences" );
	protected final OutputPort outputWords = getOutputPorts().createPort( "example set of word distributions for the topics" );
	protected final OutputPort outputDocs = getOutputPorts().createPort( "example set of topic distributions for the documents" );
	
	public LDABaseOperator(OperatorDescription description) {
		super(description);
	}


	/**
	 * Prints i, p and x arrays to standard output. p is simply 0..n-1. The first weight is printed
	 * as is and the others are scaled by 1000 and truncated; for example, {0.5, 0.25} gives
	 * x:[0.5,250].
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
	
	public void writeDT(double[][] td){
		// Transposes td so rows become its columns, scaling by 100 and truncating. For example,
		// 0.237 becomes 23.
		double[][] dt = new double[td[0].length][td.length];
		for( int i = 0; i < dt.length; i++ ){
			for( int j = 0; j < dt[i].length; j++ ){
				dt[i][j] = (int)( td[j][i] * 100);
			}
		}
		
		CCSMatrix ma = CCSMatrix.from2DArray(dt);
		
		//write matrix out
		int[] cp = ma.columnPointers;
		// The column pointers, row indices and values are written as the p, i and x arrays.
		// Element 0 of each is read directly, so each array needs at least one entry.
		int[] ri = ma.rowIndices;
		double[] v = ma.values;
		
		String file = path + "dt.json";
		String r = "{";
		String i = "\"i\": [" + ri[0] + " ";
		for( int ind = 1; ind < ri.length; ind++ )
			i += ", " + ri[ind];
		String p = "\"p\": [" + cp[0] + " ";
		for( int poi = 1; poi < cp.length; poi++ )
			p += ", " + cp[poi];
		String x = "\"x\": [" + (int) v[0] + " ";
		for( int val = 1; val < v.length; val++ )
			x += ", " + (int) v[val];
		
		r += i + "]," + p + "]," + x + "]}";
		writeAndZip( r, file );
	}
	
	int topK = 40;
	/**
	 * Writes the text as UTF-8, then creates file.zip holding one entry named after the last path
	 * segment, copied in 2048-byte chunks. Errors are printed; if the file cannot be opened, no
	 * zip is made.
	 */
	public void writeAndZip( String r, String file ){
			BufferedWriter bw = null;
			try {
				bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			try {
				bw.write(r);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// zip it
			try {
				BufferedInputStream origin = null;
				FileOutputStream dest = new FileOutputStream(file + ".zip");
				ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
				byte data[] = new byte[2048];

				FileInputStream fi = new FileInputStream(file);
				origin = new BufferedInputStream(fi, 2048);
				ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1, file.length()));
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
	
	class Word implements Comparable<Word>{
		public String word = "";
		public double weight = 0;
		public int id = -1;
		
		/**
		 * Sorts by descending weight, and equal weights by reverse word order. For example,
		 * weights 0.3 and 0.1 put the 0.3 word first.
		 */
		@Override
		public int compareTo(Word o) {
			if( weight == o.weight)
				return -word.compareTo(o.word);
			return (weight < o.weight)?1:-1;
		}
		
		@Override
		public String toString(){
			return word + "," + weight; 
		}
	}
	
	/**
	 * Sorts each topic's words, then writes up to topK lines. Line i lists, for every topic,
	 * "t,word,weight," at rank i. If topWords.txt cannot be opened, these lines go to the console
	 * instead.
	 */
	public void writeTopWords(String[] words, double[][] tw){
		
		//create words from tw
		Word[][] myWords = new Word[tw.length][tw[0].length];

		for (int t = 0; t < tw.length; t++) {
			for (int i = 0; i < tw[t].length; i++) {// words
				Word w = new Word();
				w.id = i;
				w.weight = tw[t][i];
				w.word = words[i];
				myWords[t][i] = w;
			}
		}
		
		//sort
		for (int t = 0; t < tw.length; t++) {
			Word[] tmp = myWords[t];
			Arrays.sort(tmp);
		}
		
		//write
		PrintStream stdout = System.out;
		try {
			PrintStream ps = new PrintStream(new FileOutputStream(this.path + "topWords.txt", false), true, "UTF-8");
			System.setOut(ps);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < this.topK && i< words.length; i++) {
			String next = "";
			for (int t = 0; t < tw.length; t++) {
				next += t + "," + myWords[t][i].toString() + ",";
			}
			System.out.println(next);
		}
		
		// Restores the original stream so that later output is not sent to the file.
		System.setOut(stdout);
		
	}

	/**
	 * Builds a JSON object with alpha repeated once per topic. It also holds a tw array with one
	 * weights-and-words object per topic.
	 */
	public void writeTW(String[] words, double[][] tw, double alpha) {
		String twS = "\"tw\":[";

		String alphaS = "{\"alpha\":[" + alpha;
		for (int t = 1; t < tw.length; t++)
			alphaS += "," + alpha;

		for (int t = 0; t < tw.length; t++) {
			// weight threshold for the top K words of this topic
			double[] w = new double[tw[t].length];
			for (int i = 0; i < tw[t].length; i++) {
				w[i] = tw[t][i];
			}
			Arrays.sort(w);

			double min;
			// After an ascending sort, min is the topK-th largest weight. For example, with 50
			// weights and topK 40 it is w[10]. Ties at min can let more than topK words through.
			if (this.topK >= w.length)
				min = w[0];
			else
				min = w[w.length - this.topK];

			// write top words and their weights
			String wordsS = "\"words\":[";
			String weightsS = "{\"weights\":[";

			for (int i = 0; i < tw[t].length; i++) {
				if (tw[t][i] >= min) {
					wordsS += "\"" + words[i] + "\",";
					weightsS += tw[t][i] + ",";
				}
			}
			// Drops the trailing comma. At least one word always passes, because min is itself one
			// of the weights.
			wordsS = wordsS.substring(0, wordsS.length() - 1);
			wordsS += "]}";
			// add weights
			weightsS = weightsS.substring(0, weightsS.length() - 1);
			weightsS += "],";
			twS += weightsS + wordsS + ",";

		}
		alphaS += "],";
		twS = twS.substring(0, twS.length() - 1);
		String r = alphaS + twS + "]}";
		writeAndZip( r, this.path + "tw.json" );
	}
	
	@Override
	public List<ParameterType> getParameterTypes(){
		List<ParameterType> types = super.getParameterTypes();
		
		types.add( new ParameterTypeInt( PARAMETER_NUMITERATIONS, "Number of Iterations for Gibbs Sampling. If zero, we perform variational inference.", 0, Integer.MAX_VALUE, 2000 ) );
		types.add( new ParameterTypeInt( PARAMETER_NUMTOPICS, "Number of Topics.", 1, Integer.MAX_VALUE, 5) );
		types.add( new ParameterTypeDouble( PARAMETER_ALPHA, "Alpha parameter for Dirichlet", 0, Double.MAX_VALUE, 0.25 ) );
		types.add( new ParameterTypeBoolean( PARAMETER_DFR, "Write results out for dfr browser", true, false ) );
		types.add( new ParameterTypeDirectory( PARAMETER_PATH, "Path for dfr files.", "/home/analyst/work/Datasets/ResultData/acl2015/" ) );
		
		// Appends the shared random-generator settings after this operator's own parameters.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}
	
  public static void main(String[] args) {
  
}
}
