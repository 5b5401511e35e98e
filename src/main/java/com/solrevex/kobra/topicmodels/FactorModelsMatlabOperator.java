/*
 * Runs an external Python topic model as an operator step. Input examples are written to CSV files
 * in a data directory as sparse document-word triples, together with their labels. The script is
 * then started with the topic count, seed, priors and iteration count as arguments, and its
 * standard output is parsed into a document-topic matrix and a word-topic matrix with a
 * vocabulary. Each matrix becomes an example set with one column per topic plus the argmax topic,
 * delivered on outputDocs and outputWords. iters, numTopics, alpha and path are inherited fields,
 * filled from parameters at the start of doWork.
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
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FactorModelsMatlabOperator extends LDABaseOperator {

	
	/**
	 * Parameter keys read in doWork; PATH_DATA names the directory where texts.csv and labels.csv
	 * are written and which is passed to the script.
	 */
	static String PARAMETER_BETA = "beta";
	static String SCRIPT_PATH = "script";
	static String PATH_DATA = "data_path";

	static String PARAMETER_TEXT = "text attribute";
	/** The parameter name for &quot;The encoding of the texts.&quot; */
	public static final String PARAMETER_ENCODING = "encoding";
	/** The allowed values for the encoding parameters. */
	public static final String ENCODINGS[] = { "US-ASCII", "ISO-8859-1",
			"UTF-8", "UTF-16" };
	
	/**
	 * Prior passed to the script as cmd[6]; it is overwritten from the parameter on each run.
	 */
	double beta = 0.1;
	
	
	public FactorModelsMatlabOperator(
			OperatorDescription description) {
		super(description);

	}

	/**
	 * Writes the input examples to CSV files, runs the external topic model
	 * script and delivers the document and word topic distributions it prints.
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
		// Adds a trailing slash unless the path is empty, e.g. "out" becomes "out/".
		if (!path.isEmpty() && !path.endsWith("/")) path += "/";

		String encode = getParameterAsString(PARAMETER_ENCODING);
		String path_data = getParameterAsString(PATH_DATA);

		boolean bow = true;

		String t_att = "";
		try {
		 t_att = getParameterAsString(PARAMETER_TEXT);
		} catch (Exception e) {
			
		}
		
		TIntArrayList docs = new TIntArrayList();
		TIntArrayList words = new TIntArrayList();
		int numWords = 0;

		// Without an input example set no CSV files are written, but the script is still run on
		// whatever the data directory holds.
		ExampleSet exampleSet = (ExampleSet) input
				.getDataOrNull(ExampleSet.class);


		if (exampleSet != null) {
			
			
			// The attributes of the first example define the columns. numWords set here is
			// replaced later by the vocabulary size the script reports.
			Example ex = exampleSet.getExample(0);
			Attributes attr = ex.getAttributes();

			numWords = attr.size();
			String [] words1 = new String[numWords];

			double labels[]  = null;
			
			if(attr.getLabel() !=null)
			{
				labels = new double[exampleSet.size()];
			}
			
			int doc_lengths[] = new int[exampleSet.size()];

			
			BufferedWriter wr = null;
			BufferedWriter wr_labels = null;
			// Both files are created even without a label attribute, in which case labels.csv
			// stays empty.
			try {
			wr = new BufferedWriter(new FileWriter(
					path_data + "/texts.csv"));
			wr_labels = new BufferedWriter(new FileWriter(
					path_data + "/labels.csv"));
			} catch (IOException e1) {
				throw new OperatorException("Could not write data files: " + e1.getMessage());
			}
			

			ex = exampleSet.getExample(0);
			attr = ex.getAttributes();

			// string attributes mean the input is not a bag of words
			for (Attribute att : attr) {
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(),
						Ontology.STRING))
					bow = false;
			}

			TObjectIntHashMap<String> map = new TObjectIntHashMap<String>();
			for (int i = 0; i < exampleSet.size(); i++) {
				String next = "";

				ex = exampleSet.getExample(i);
				attr = ex.getAttributes();

				String nextWord = "";
				int index = 0;

				if (bow) {
					// one "doc, word index, count" line per non-zero value
					for (Attribute att : attr) {

						// index counts every attribute, zero or not, so it is the column position:
						// values 0, 2, 0, 1 in document 3 give the lines "3, 1, 2.0" and "3, 3,
						// 1.0".
						if(ex.getValue(att)!=0)
						{
						double mult = ex.getValue(att);
						
						next += i + ", " +  index + ", " + mult + "\n";
						}
						index++;
					}

					
					// A document with no non-zero value still gets a line with word 0 and count 0,
					// so every document id appears in texts.csv.
					if(next.length() == 0) next += i + ", " + "0, " + 0 + "\n";
					
				}

				try {
						wr.write(next);
				} catch (IOException e) {
					// Write errors are only printed; the loop goes on with the next document.
					e.printStackTrace();
				}
				
				int docId = i;

				if (attr.getLabel() != null) {
					try {
						// Labels are written in example order, so line k of labels.csv belongs to
						// document k.
						wr_labels.write(ex.getLabel() + "\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
					labels[i] = ex.getLabel();
				}

			}

			try {
				// Closing flushes the buffered writers, and this must happen before the script
				// starts so that it reads complete files.
				wr.close();
				wr_labels.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		String pythonScriptPath = getParameter(SCRIPT_PATH);

		 // The script receives the data directory, topic count, seed, alpha, beta and iterations
		 // in that order; without a local seed a fixed seed is passed, so runs repeat.
		 String[] cmd = new String[8];
		 cmd[0] = "python";
		 cmd[1] = pythonScriptPath;
		
		 cmd[2] = path_data;
		 
		 cmd[3] = "" + numTopics;
		 if(locSeed) cmd[4] = ""+seed;
		 else cmd[4] = "1992";
		
		 cmd[5] = "" + alpha;
		 cmd[6] = "" + beta;
		 cmd[7] = "" + iters;
		
		
		 for (int i = 0; i < cmd.length; i++) {
		 System.out.print(cmd[i] + " ");
		 }
		
		 System.out.println();

		Process pr=null;
		try {
			// Standard error is passed through, so error output cannot fill its pipe and block the script.
			pr = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		} catch (IOException e1) {
			throw new OperatorException("Could not start the script: " + e1.getMessage());
		}


		boolean dfr = getParameterAsBoolean(PARAMETER_DFR);

		double [][] probs = null;
		int numDocs = 0;
		
		BufferedReader input2 = null;
		try {
			input2 = new BufferedReader(new InputStreamReader(
				    pr.getInputStream(), encode));
			
			// script output: number of documents, number of topics, then the document-topic values
			int D = Integer.parseInt(input2.readLine());
			numDocs = D;
			
			int K = Integer.parseInt(input2.readLine());

			
			// Values arrive document by document, K per document, but are stored topic-major. With
			// K=2 the lines d0t0, d0t1, d1t0 land in probs[0][0], probs[1][0], probs[0][1].
			probs = new double [K][D];
			
			for(int i = 0; i < D; i++)
			{
				for(int j = 0; j < K; j++)
				{
					probs[j][i] = Double.parseDouble(input2.readLine());
				}
			}
			

		} catch (FileNotFoundException e) {
			throw new OperatorException("Could not read document topics from the script output: " + e.getMessage());
		} catch (NumberFormatException e) {
			throw new OperatorException("Could not read document topics from the script output: " + e.getMessage());
		} catch (IOException e) {
			throw new OperatorException("Could not read document topics from the script output: " + e.getMessage());
		}
		
		
		// When the dfr option is on, writeDT gets the document-topic matrix before the table is
		// built.
		if(dfr) writeDT(probs);
		
		List<Attribute> attributeList = new ArrayList<Attribute>();

		attributeList.add(AttributeFactory.createAttribute("Doc",
				Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic",
				Ontology.NUMERICAL));

		// The columns use the numTopics parameter rather than K from the script, so the script
		// must report at least numTopics topics or the loop below indexes past probs.
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory.createAttribute("Topic_" + i,
					Ontology.NUMERICAL));
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);

		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,
				'.');

		for (int i = 0; i < numDocs; i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());

			table.addDataRow(row);
			// Document ids in the output are 1-based.
			row.set(attributeList.get(0), i + 1);

			// The argmax starts at 0 with topic -1, so a document whose values are all 0 gets
			// topic -1. Ties keep the lower topic because the test is strict: values 0.2, 0.5, 0.5
			// give topic 1.
			double max = 0;
			int top = -1;
			for (int j = 0; j < numTopics; j++) {

				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}

				row.set(attributeList.get(2 + j),
						probs[j][i]);
			}

			row.set(attributeList.get(1), top);
		}

		ExampleSet set = new SimpleExampleSet(table);

		outputDocs.deliver(set);
		
		
		int V = 0;
		int K = 0;
		String [] words_m = null;
		try {
			// then: number of words, number of topics, the word-topic values, and the vocabulary
			V = Integer.parseInt(input2.readLine());
			K = Integer.parseInt(input2.readLine());
			
			probs = new double[K][V];

			for(int i = 0; i < V; i++)
			{
				for(int j = 0; j < K; j++)
				{
					probs[j][i] = Double.parseDouble(input2.readLine());
				}
			}
			
			// The vocabulary repeats its count, and this second value sets numWords and the word
			// array. It must not exceed the first V, or probs[j][i] below goes out of range.
			V = Integer.parseInt(input2.readLine());
			numWords = V;
			
			words_m = new String[V];
			
			for(int i = 0; i < V; i++)
			{
				words_m[i] = input2.readLine();
				
			}
			
			input2.close();
			
		} catch (FileNotFoundException e) {
			throw new OperatorException("Could not read word topics from the script output: " + e.getMessage());
		} catch (NumberFormatException e) {
			throw new OperatorException("Could not read word topics from the script output: " + e.getMessage());
		} catch (IOException e) {
			throw new OperatorException("Could not read word topics from the script output: " + e.getMessage());
		}
		
		
		// The dfr writers get the vocabulary and the word-topic matrix, and writeTW also gets
		// alpha.
		if(dfr) writeTW(words_m,probs, alpha);
		if(dfr) writeTopWords(words_m,probs);
		
		

		attributeList = new ArrayList<Attribute>();

		// Word table columns are the word, its 1-based id and the argmax topic, then one value per
		// topic starting at column 3.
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

		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,
				'.');

		for (int i = 0; i < numWords; i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());

			table.addDataRow(row);
			// mapString turns the word into the numeric value the row stores for the string
			// attribute.
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words_m[i]));
			row.set(attributeList.get(1), i + 1);

			double max = 0;
			int top = -1;

			for (int j = 0; j < numTopics; j++) {

				// Same argmax rule as for documents: the comparison is strict and starts from 0,
				// so all-zero rows get -1.
				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}

				row.set(attributeList.get(3 + j),
						probs[j][i]);
			}

			row.set(attributeList.get(2), top);
		}

		set = new SimpleExampleSet(table);

		outputWords.deliver(set);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		// The topic count must be at least 1, while iterations and both priors must be at least 0.
		// The random generator parameters supply the use-local-seed flag and the seed read in
		// doWork.
		List<ParameterType> types = new ArrayList<ParameterType>();

		
		types.add(new ParameterTypeString(PARAMETER_TEXT, "Attribute name for text", "text_attr"));

		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
				"Number of Iterations for Gibbs Sampling. If zero, we perform variational inference.", 0,
				Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS, "Number of Topics.",
				1, Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
				"Alpha parameter for Dirichlet", 0.0, Double.MAX_VALUE, 0.25));
		types.add(new ParameterTypeDouble(PARAMETER_BETA,
				"Beta parameter for Dirichlet", 0.0, Double.MAX_VALUE, 0.1));

		types.add(new ParameterTypeBoolean(PARAMETER_DFR,
				"Write results out for dfr browser", true, false));
		types.add(new ParameterTypeDirectory(PARAMETER_PATH,
				"Path for dfr files.",
					"/home/jdoe/work/Datasets/ResultData/acl2015/"));

		types.add(new ParameterTypeDirectory(PATH_DATA,
				"Path for data files.",
					"/home/jdoe/work/Datasets/ResultData/TM"));

		 types.add(new ParameterTypeFile(SCRIPT_PATH, "Python scrips", ".py", "/home/jdoe/work/python/buildCorpusAndOnlineLDA.py"));
		 
		 // The default is ENCODINGS[1], ISO-8859-1, which is used to decode the script's output.
		 types.add(new ParameterTypeStringCategory(
					PARAMETER_ENCODING,
					"The encoding of the texts.",
					ENCODINGS, ENCODINGS[1]));

		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;
	}

	public static void main(String[] args) {

	}

}
