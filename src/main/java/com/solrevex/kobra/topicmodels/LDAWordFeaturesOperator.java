/*
 * Fits a Gibbs-sampled topic model to a bag-of-words example set and delivers four tables: topic
 * proportions per document, topic distributions and sampler beta values per word, word-topic
 * counts, and total topic counts. doWork expands each document's term counts into parallel token
 * lists. It can read a word adjacency table into neighbour lists and a sigmoid-based word prior,
 * and a word-probability table can override that prior. For the group-lasso method it clusters the
 * word graph spectrally with k-means to form word groups, then picks and configures a sampler by
 * method index and runs init followed by GibbsSampling once. The write helpers emit JSON, zip and
 * text files under the shared path field and limit word lists by topK.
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
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.TIntHashSet;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.DiagonalMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.RealMatrix;

import weka.clusterers.SimpleKMeans;
import weka.core.DenseInstance;
import weka.core.Instance;
import weka.core.Instances;

public class LDAWordFeaturesOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_BETA = "beta";
	
	static String PARAMETER_GROUP = "group";
	static String PARAMETER_LAMBDA = "lambda";
	static String PARAMETER_GAMMA = "gamma";
	static String PARAMETER_REG = "regularization";
	
	static String PARAMETER_REG_TM = "regularized topic model";
	static String PARAMETER_SIMPRIOR_TM = "similarity prior topic model";
	static String PARAMETER_WORD_PROB = "word probabilities";
	static String PARAMETER_WORD_GROUP = "word grouping";
	static String PARAMETER_NUM_WORG_GROUPS = "number of word groups";
	static String PARAMETER_A = "a";
	static String PARAMETER_PROXIMAL = "use proximal operator";

	
	static String PARAMETER_DFR = "dfr";
	static String PARAMETER_PATH = "path";	
	/**
	 * Output directory for the write helpers; doWork overwrites it from the path parameter before
	 * any file is written.
	 */
	String path = "/home/jdoe/work/Datasets/ResultData/acl2015/";
	
	static String PARAMETER_METHODS = "methods";
	/**
	 * Labels shown by the methods category parameter; a label's position is the integer doWork
	 * reads into m and compares against the index constants below.
	 */
	static String[] methods = new String[]{"LDA", "LDA Word Features Grouped Lasso","LDA Word Features l1", "Regularized Topic Model","Word Features LDA",
		"Mallet LDA", "TM with Paschinko Allocation", "Paschinko Allocation with Time"};
	/**
	 * Only LDAGroup, RegLDA and WordLDA change which sampler doWork builds, and only LDAGroup and
	 * RegLDA change how adjacency weights are transformed; every other index runs the base
	 * SamplersLDAWordFeatures.
	 */
	static int LDA = 0;
	static int LDAGroup = 1;
	static int LDAL1 = 2;
	static int RegLDA = 3;
	static int WordLDA = 4;
	static int MalletLDA = 5;
	static int PaschinkoLDA = 6;
	static int PaschinkoTime = 7;
	
	/**
	 * Defaults only; doWork replaces all five from parameters at the start of each run.
	 */
	int iters = 2000;
	int numTopics = 4;
	double alpha = 0.25;
	double beta = 0.1;
	double lambda = 0.1;
	
	/**
	 * input is read with getData and so must be connected; inputWords and inputWordProbs are read
	 * with getDataOrNull and may stay empty.
	 */
	private final InputPort input = getInputPorts().createPort("example set of documents as Bag-of-Words vectors with term occurrences");
	private final InputPort inputGroup = getInputPorts().createPort("example set of groups for each document (optional)");
	private final InputPort inputWords = getInputPorts().createPort("example set of word adjacency matrix for word correlations");
	private final InputPort inputWordProbs = getInputPorts().createPort("example set of word probabilities");
	/**
	 * doWork delivers in the order documents, words, word counts, topic counts.
	 */
	private final OutputPort outputWords = getOutputPorts().createPort("example set of word distributions for the topics");
	private final OutputPort outputDocs = getOutputPorts().createPort("example set of topic distributions for the documents");
	private final OutputPort outputWordsCounts = getOutputPorts().createPort("example set of word topics assignments");
	private final OutputPort outputTopicCounts = getOutputPorts().createPort("example set of counts of topics");
	
	public LDAWordFeaturesOperator(OperatorDescription description) {
		super(description);
	}
	
	public void doWork() throws OperatorException {
		
		// These keys come from the random generator parameters appended in getParameterTypes and
		// are passed through to sampler.init.
		boolean locSeed = this.getParameterAsBoolean( "use_local_random_seed" );
		int seed = this.getParameterAsInt( "local_random_seed" );
		iters = this.getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = this.getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha =  this.getParameterAsDouble(PARAMETER_ALPHA);
		beta = this.getParameterAsDouble(PARAMETER_BETA);
		lambda = getParameterAsDouble(PARAMETER_LAMBDA);
		double a = getParameterAsDouble(PARAMETER_A);
		double gamma = getParameterAsDouble(PARAMETER_GAMMA);
		
		
		boolean doReg = getParameterAsBoolean(PARAMETER_REG);
		boolean wordprobs = getParameterAsBoolean(PARAMETER_WORD_PROB);
		boolean prox = getParameterAsBoolean(PARAMETER_PROXIMAL);
		path = getParameterAsString(PARAMETER_PATH);
		// A separator is appended so file names can be concatenated directly; an empty path stays
		// empty, so files are opened relative to the working directory.
		if(!path.isEmpty() && !path.endsWith("/") && !path.endsWith(File.separator))
			path = path + File.separator;
		
		
		int m = getParameterAsInt(PARAMETER_METHODS);
		
		TIntArrayList wordToken = new TIntArrayList();
		TIntArrayList docToken = new TIntArrayList();
		
		
		int numWords = 0;

		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);
		// The vocabulary size comes from the first example, and word ids are attribute positions,
		// so every example is read as having the same attributes in the same order.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		numWords = attr.size();
		String[] words = new String[numWords];		
		HashMap<String,Integer> word_map = new HashMap<>();
		for(int i = 0; i < exampleSet.size(); i++)
		{
			int docId = i;
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();
			
			int j = 0;
			for(Attribute att: attr)
			{
				words[j] = att.getName();
				// If two attributes share a name, the map keeps the first position.
				if(!word_map.containsKey(words[j]))
					word_map.put(words[j], j);
				int wordId = j;
				double frequ = 0;
				++j;
				// The count is truncated to int and each unit becomes one token: a value of 3 adds
				// three (docId, wordId) pairs, 2.7 adds two, and values below 1 add none. Index k
				// of docToken and wordToken always describes the same token.
				if((frequ = ex.getValue(att)) != 0)
				{
					for(int k = 0; k < (int)frequ; k++)
					{
						docToken.add(docId);
						wordToken.add(wordId);
					}
				}
			}
		}
		
		//read in word-word map
		TIntArrayList[] graph = new TIntArrayList[numWords];
		// graph[i] lists the column positions j with a nonzero value in row i of the adjacency
		// table, and graphWeights[i] the matching values; rows are allocated only for rows present
		// in that table.
		TDoubleArrayList[] graphWeights = new TDoubleArrayList[numWords];
		
		ExampleSet wordNeigh = (ExampleSet) inputWords.getDataOrNull(ExampleSet.class);
		double[] p_v = null;
		double norm_p_v = 0;
		
		double Z = 0; 
				
		// Without adjacency or probability input, the prior is uniform, beta for every word.
		p_v = new double[numWords];
		for(int i = 0; i < p_v.length; i++)
			p_v[i] = beta;
		
		double minWeight = 1;
		if(wordNeigh != null)
		{
			// With adjacency input, each word's prior is the logistic sigmoid of its row sum,
			// rescaled so all entries sum to beta times the vocabulary size. Example with two
			// words, beta 0.1 and row sums 0 and 2: sigmoids 0.5 and 0.881, total 1.381, priors
			// 0.5/1.381*0.2 = 0.072 and 0.128.
			p_v = new double[numWords];
			for(int i = 0; i < wordNeigh.size(); i++)
			{
				graphWeights[i] = new TDoubleArrayList();
				graph[i] = new TIntArrayList();
				ex = wordNeigh.getExample(i); 
				attr = ex.getAttributes();
				int j = 0;
				for(Attribute att: attr)
				{
					double frequ = 0;
					if((frequ = ex.getValue(att)) != 0)
					{
						graph[i].add(j);
						graphWeights[i].add(frequ);
						// Z is the sum of every nonzero adjacency value and becomes the divisor
						// for methods other than group lasso and RegLDA.
						Z+=frequ;
						p_v[i]+=frequ;
					}
					j++;
				}
				
				p_v[i] = 1.0/(1+Math.exp(-p_v[i]));
				norm_p_v += p_v[i];
				
			}
			for(int i = 0; i < p_v.length; i++)
			{
				p_v[i] /= norm_p_v;
				p_v[i] *= beta*p_v.length;
				
			}
			
			
			// Group lasso inverts each weight so that it acts as a distance in the Gaussian kernel
			// below, RegLDA keeps the raw values, and every other method divides by Z. minWeight
			// ends as the smallest nonzero transformed weight, or 1 if none is smaller.
			for(int i = 0; i < graphWeights.length; i++)
				for(int j = 0; j < graphWeights[i].size(); j++)
				{
					if(m == LDAGroup)
						graphWeights[i].set(j, 1/(graphWeights[i].get(j)));
					else
						if(m == RegLDA)
							graphWeights[i].set(j,  graphWeights[i].get(j));
						else
							graphWeights[i].set(j,  graphWeights[i].get(j)/Z);
					if(graphWeights[i].get(j) < minWeight && graphWeights[i].get(j) != 0)
						minWeight = graphWeights[i].get(j);
					
				}
		}
		
		//setting word probabilities to external values
		ExampleSet wordProbs = (ExampleSet) inputWordProbs.getDataOrNull();
		// The table needs a nominal "word" and a numeric "total" attribute; rows whose word is not
		// in the vocabulary are skipped. Matched totals are rescaled like the sigmoid prior:
		// totals 3 and 1 with beta 0.1 and two words give 0.75*0.2 = 0.15 and 0.05.
		if(wordProbs != null)
		{
			norm_p_v = 0;
			for(int i = 0; i < wordProbs.size(); i++)
			{
				Example e = wordProbs.getExample(i);
				Attribute a1 = e.getAttributes().get("word");
				Attribute a2 = e.getAttributes().get("total");
				String w = e.getNominalValue(a1);
				int id = i;
				if(word_map.containsKey(w))
				{
					id = word_map.get(w);
					p_v[id] = e.getValue(a2);
					norm_p_v += p_v[id];
				}
			}
			for(int i = 0; i < p_v.length; i++)
			{
				p_v[i] /= norm_p_v;
				p_v[i] *= beta*p_v.length;
			}
		}
		
		
		// Stays null unless the group-lasso branch below runs and k-means succeeds.
		int[] clusters = null;
		
		
		//clustering for word groups
		double sigma=0.5;
		// Spectral clustering: build a Gaussian affinity matrix over words, normalise it
		// symmetrically, take eigenvectors, and cluster their rows with k-means so each word gets
		// a group label.
		if(m == LDAGroup)
		{
			minWeight /= 10;
			double rowSums[] = new double[graphWeights.length];
			RealMatrix M = new Array2DRowRealMatrix(graphWeights.length, graphWeights.length);
			
			
			// Non-neighbours have similarity 0 and every row sum starts at the diagonal's 1. Each
			// listed neighbour adds exp(-w^2 / (2 * sigma)) to it. With sigma 0.5 and w = 1 that
			// term is exp(-1), about 0.37. The diagonal is zeroed at the end, but its initial 1
			// stays in the row sum.
			for(int i = 0; i < graphWeights.length; i++)
			{
				
				for(int j = 0; j < graphWeights.length; j++)
				{
					M.setEntry(i, j, i == j ? 1 : 0);
					rowSums[i] += M.getEntry(i, j);
				}
				for(int j = 0; graphWeights[i] != null && j < graphWeights[i].size(); j++)
				{
					//Gaussian similarity for neighbors, self excluded
					if(i != graph[i].get(j))
					{
						M.setEntry(i, graph[i].get(j), 
								Math.exp(-Math.pow(graphWeights[i].get(j),2)/(2*sigma)));
						
						rowSums[i] += M.getEntry(i, graph[i].get(j));
					}
				}
				M.setEntry(i, i, 0);
			}
			
			// Each row sum s becomes 1/sqrt(s), so D1 is D^-1/2; a word with no neighbours keeps s
			// = 1 from the diagonal and gets factor 1.
			for(int i = 0; i < graphWeights.length; i++)
				rowSums[i] = 1/Math.sqrt((rowSums[i]));
			
			//symmetrically normalized affinity matrix with small diagonal shift
			RealMatrix D1 = new DiagonalMatrix(rowSums);			
			double[] diag = new double[graphWeights.length];
			for(int i = 0; i < graphWeights.length; i++)
				diag[i] = .01;
			// L = D^-1/2 M D^-1/2, then 0.01 is added to each diagonal entry.
			RealMatrix L = D1.multiply(M).multiply(D1);
			L = L.add(new DiagonalMatrix(diag));
			
			EigenDecomposition eig = new EigenDecomposition(L);
			RealMatrix U = eig.getV();
			RealMatrix E = eig.getD();
			
			//run kmeans on the top eigenvectors
			SimpleKMeans kmeans = new SimpleKMeans();
			// dim serves both as the number of eigenvector columns used as features and as the
			// number of k-means clusters.
			int dim = getParameterAsInt(PARAMETER_NUM_WORG_GROUPS);
			
			ArrayList<weka.core.Attribute> ls = new ArrayList<weka.core.Attribute>(); 
			for(int i = 0; i < dim; i++)
				ls.add(new weka.core.Attribute("att"+i));
			Instances insts = new Instances("data", ls, p_v.length);
			// Accumulates each word's squared feature length for the normalisation pass below.
			double[] rowsums = new double[p_v.length];
			for(int j = 0; j < p_v.length; j++)
			{
				Instance in = new DenseInstance(dim);
				for(int i = 0; i < dim; i++)
				{
					in.setValue(i, U.getEntry(j, i));
					rowsums[j] += U.getEntry(j, i)*U.getEntry(j, i);
				}
				insts.add(in);
			}
			//normalize each row to unit length
			for(int j = 0; j < p_v.length; j++)
			{
				Instance in = insts.get(j);
				for(int i = 0; i < dim; i++)
				{
					// Example: a row with entries 3 and 4 has squared length 25 and becomes 0.6
					// and 0.8.
					in.setValue(i, U.getEntry(j, i)/Math.sqrt(rowsums[j]));
				}
			}			
			try 
			{
				kmeans.setNumClusters(dim);
				// Weka's getAssignments only works when instance order is preserved before
				// buildClusterer; with it, clusters[w] is the label of word id w.
				kmeans.setPreserveInstancesOrder(true);
				kmeans.buildClusterer(insts);
				clusters = kmeans.getAssignments();
				
				writeClusters(words, clusters);
				
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			
		}
		
		
		// The base sampler is replaced for WordLDA, RegLDA and group lasso; all three are assigned
		// through the base type so the shared setup below applies to each.
		SamplersLDAWordFeatures sampler = new SamplersLDAWordFeatures();
		if(m == WordLDA)
			sampler = new SamplersLDAMyWordFeatures();
		if(m == RegLDA)
		{
			// RegLDA gets the untransformed adjacency weights with their neighbour lists; its nu
			// is set to the same value as lambda.
			sampler = new SamplersLDAWordRegularize();
			((SamplersLDAWordRegularize)sampler).graphWeights = graphWeights;
			((SamplersLDAWordRegularize)sampler).Phi = graph;
			((SamplersLDAWordRegularize)sampler).LAMBDA = lambda;
			((SamplersLDAWordRegularize)sampler).GAMMA = gamma;
			((SamplersLDAWordRegularize)sampler).nu = lambda;
			
		}
		if(m == LDAGroup)
		{
			sampler = new SamplersLDAGroupWordFeatures();
			((SamplersLDAGroupWordFeatures)sampler).prox = prox;
			
			// groups[c] lists, in ascending order, the word ids that k-means labelled c. Example:
			// clusters {0,1,0} give groups[0] = {0,2} and groups[1] = {1}.
			int[][] groups = null;
			TIntHashSet set = new TIntHashSet();
			TIntIntHashMap map = new TIntIntHashMap();
			for(int i = 0; i < clusters.length; i++)
			{
				set.add(clusters[i]);
				if(!map.contains(clusters[i]))
					map.put(clusters[i], 0);
				map.put(clusters[i], map.get(clusters[i])+1);
			}
			groups = new int[set.size()][];
			TIntArrayList[] array = new TIntArrayList[set.size()];
			for(int i = 0; i < clusters.length; i++)
			{
				// array is indexed by label and sized by the number of distinct labels, so labels
				// are taken to be 0 .. k-1, as k-means assignments are.
				if(array[clusters[i]] == null)
					array[clusters[i]] = new TIntArrayList();
				array[clusters[i]].add(i);
			}
			for(int i = 0; i < set.size(); i++)
			{
				groups[i] = array[i].toArray();
			}
			((SamplersLDAGroupWordFeatures)sampler).groups = groups;
			((SamplersLDAGroupWordFeatures)sampler).threshold = a;
			
		}
		
		sampler.setReg(doReg);
		
		// The computed prior reaches the sampler only when the word probabilities flag is set; the
		// group-lasso word table still reports p_v either way.
		if(wordprobs)
			sampler.p_v = p_v;
		// Every sampler receives the neighbour lists, which hold null rows when no adjacency input
		// was given.
		sampler.Phi = graph;
		sampler.LAMBDA = lambda;
		sampler.GAMMA = gamma;
		
		
		// init must come before GibbsSampling because it loads the tokens, sizes, iteration count
		// and seed; note that it takes beta before alpha.
		for(int i = 0; i < 1; i++)
		{
			sampler.init(docToken.toArray(), wordToken.toArray(), numTopics, numWords, exampleSet.size(), iters, beta, alpha, locSeed, seed);
		
			sampler.GibbsSampling();
		}	
		
		// Indexed [topic][document].
		double probs[][] = sampler.documentDistribution();
		
		
		boolean dfr = getParameterAsBoolean(PARAMETER_DFR);
		
		if(dfr)
			writeDT(probs);

		List<Attribute> attributeList = new ArrayList<>();
		attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i = 0; i < numTopics; i++)
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		TIntArrayList assTop = new TIntArrayList();
		TDoubleArrayList probTop = new TDoubleArrayList();
		
		// One row per document: Doc is 1-based, Topic is the index of the largest probability,
		// lowest index on ties, and Topic_j holds each probability. The comparison is strict
		// against 0, so a document whose probabilities are all 0 gets topic -1.
		for(int i = 0; i < exampleSet.size(); i++)
		{
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), i+1);
			int top = -1;
			double max = 0;
			for(int j = 0; j < numTopics; j++)
			{
				if(probs[j][i] > max)
				{
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(2+j), probs[j][i]);
			}
			probTop.add(max);
			assTop.add(top);
			row.set(attributeList.get(1), top);
		}
		
		ExampleSet set = new SimpleExampleSet(table);
		outputDocs.deliver(set);

		// The same variable now holds the word distribution, indexed [topic][word].
		probs = sampler.wordDistribution();
		if(dfr)
		{
			writeTW(words, probs, alpha);
			writeTopWords(words,probs);
		}
		
		// Indexed [topic][word], like the word distribution.
		double betas[][] = sampler.getBetas();

		attributeList = new ArrayList<>();
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i = 0; i < numTopics; i++)
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		for(int i = 0; i < numTopics; i++)
			attributeList.add(AttributeFactory.createAttribute("Betas_"+i, Ontology.NUMERICAL));
		// The group-lasso method adds two trailing columns, each word's cluster label and its
		// prior value.
		if(m == LDAGroup)
		{
			attributeList.add(AttributeFactory.createAttribute("cluster", Ontology.NUMERICAL));
			attributeList.add(AttributeFactory.createAttribute("p(w)", Ontology.NUMERICAL));
		}
		
		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		for(int i = 0; i < numWords; i++)
		{
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// A string attribute stores the index that its mapping assigns to the word, not the
			// text itself.
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i+1);
			int top = -1;
			double max = 0;
			for(int j = 0; j < numTopics; j++)
			{
					
				if(probs[j][i] > max)
				{
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(3+j), probs[j][i]);
				row.set(attributeList.get(3+numTopics+j), betas[j][i]);
					
			}
			row.set(attributeList.get(2), top);
			if(m == LDAGroup)
			{
				row.set(attributeList.get(attributeList.size()-2), clusters[i]);
				row.set(attributeList.get(attributeList.size()-1), p_v[i]);
			}
		}
		
		set = new SimpleExampleSet(table);
		outputWords.deliver(set);	
		
		int[][] wt = sampler.getWordTopicCounts();
		
		attributeList = new ArrayList<>();
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		for(int i = 0; i < numTopics; i++)
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		
		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		// One row per word, with Topic_j holding the raw count of word i assigned to topic j.
		for(int i = 0; i < numWords; i++)
		{
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i+1);
			int top = -1;
			double max = 0;
			for(int j = 0; j < numTopics; j++)
			{
					
				if(probs[j][i] > max)
				{
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(2+j), wt[j][i]);
			}
		
		}
		
		set = new SimpleExampleSet(table);
		outputWordsCounts.deliver(set);

		// Written as a single row with one column per topic.
		int[] t = sampler.getTopicCounts();
		
		attributeList = new ArrayList<>();
		for(int i = 0; i < numTopics; i++)
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		
		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		DataRow row = factory.create(table.getNumberOfAttributes());
		
		for(int j = 0; j < numTopics; j++)
			row.set(attributeList.get(j), t[j]);
		table.addDataRow(row);
		set = new SimpleExampleSet(table);
		outputTopicCounts.deliver(set);
		
	}
	
	
	

	/**
	 * Prints one JSON object to standard output: i lists the topics, p the positions 0 .. n-1, and
	 * x lists pr[0] as given followed by pr[d]*1000 truncated to int for the rest.
	 */
	public void writeDT(int[] topics, double[] pr)
	{
		String r = "{";
		
		String i = "\"i\":["+topics[0];
		String p = "\"p\":["+0;
		String x = "\"x\":["+pr[0];
		for(int d = 1; d < topics.length; d++)
		{
			i = i+","+topics[d];
			p = p+","+d;
			x = x+","+(int)(pr[d]*1000);
		}
		
		r = r+i+"],"+p+"],"+x+"]}";
		
		System.out.println(r);
	}
	
	/**
	 * Transposes the [topic][document] input to document rows, stores each probability as a
	 * truncated percentage (0.237 becomes 23), compresses the matrix to column-compressed form,
	 * and writes its row indices, column pointers and values as JSON to dt.json plus a zipped
	 * copy.
	 */
	public void writeDT(double [][]td)
	{
		double dt[][] = new double[td[0].length][td.length];
		
		for(int i = 0; i < dt.length; i++)
			for(int j = 0; j < dt[i].length; j++)
			{
				dt[i][j] = (int)(td[j][i]*100);
			}
		
		//document-topic matrix in compressed column form as JSON
		CCSMatrix ma = CCSMatrix.from2DArray(dt);
		int[] cp = ma.columnPointers;
		int[] ri = ma.rowIndices;
		double[] v = ma.values;
		
		String file = path+"dt.json";
		
		String r = "{";
		
		String i = "\"i\": ["+ri[0]+" ";
		for(int ind = 1; ind < ri.length; ind++)
			i=i+", "+ri[ind];
		String p = "\"p\": ["+cp[0]+" ";
		for(int poi = 1; poi < cp.length; poi++)
			p=p+", "+cp[poi];
		String x = "\"x\": ["+(int)v[0]+" ";
		for(int val = 1; val < v.length; val++)
			x=x+", "+(int)v[val];
		
		r = r+i+"],"+p+"],"+x+"]}";
		
		writeAndZip(r,file);
	}

	/**
	 * Limits how many words per topic writeTopWords prints and writeTW keeps.
	 */
	int topK = 40;
	
	
	/**
	 * Writes r as UTF-8 to file, then stores that file as the single entry of file + ".zip". The
	 * entry is named after the part following the last '/'. Errors are printed; if the file
	 * cannot be opened, the method returns without writing.
	 */
	public void writeAndZip(String r, String file)
	{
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
		
		try{
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(file+".zip");
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			byte data[] = new byte[2048];
				
			FileInputStream fi = new FileInputStream(file);
			origin = new BufferedInputStream(fi, 2048);
			ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/")+1, file.length()));
			out.putNextEntry(entry);
			int count;
			// Copies the written file into the zip entry in 2048-byte chunks until read returns
			// -1.
			while ((count = origin.read(data, 0, 2048)) != -1) {
				out.write(data, 0, count);
			}
			origin.close();
			out.close();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sorts by descending weight and, on equal weight, by descending word: weights 0.5 and 0.3 put
	 * 0.5 first, and equal weights put "b" before "a".
	 */
	class Word implements Comparable<Word>
	{
		public String word = "";
		public double weight = 0;
		public int id = -1;
		
		@Override
		public int compareTo(Word o) {
			if(weight == o.weight)
				return -word.compareTo(o.word);
			
			return weight < o.weight ? 1 : -1;
		}
		
		@Override
		public String toString()
		{
			return word+","+weight;
		}
	}
	

/**
 * Sorts every topic's words by descending weight, then prints up to topK lines to topWords.txt;
 * line i holds, for each topic t, the text "t,word,weight," of that topic's i-th best word. If the
 * file cannot be opened, the lines go to the original standard output.
 */
public void writeTopWords(String[] words, double[][] tw)
{
	Word[][] myWords = new Word[tw.length][tw[0].length];
		
	for(int t = 0; t < tw.length; t++)
		for(int i = 0; i < tw[t].length; i++)
		{
			Word w = new Word();
			w.id = i;
			w.weight = tw[t][i];
			w.word = words[i];
			myWords[t][i] = w;
		}
	
	for(int t = 0; t < tw.length; t++)
	{
		Word[] tmp = myWords[t];
		
		Arrays.sort(tmp);
	}
	
	PrintStream original = System.out;
	PrintStream ps = null;
	try {
		ps = new PrintStream(new FileOutputStream(path+"topWords.txt", false), true, "UTF-8");
		// System.setOut is process-wide, so anything printed elsewhere before the stream is
		// restored also lands in the file.
		System.setOut(ps);
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	}
	
	for(int i = 0; i < topK && i < words.length; i++)
	{
		String next = "";
		
		for(int t = 0; t < tw.length; t++)
		{
			next+=t+","+myWords[t][i].toString()+",";
		}
		
		System.out.println(next);
	}
	
	System.setOut(original);
	if(ps != null)
		ps.close();
}


/**
 * Uses each word's cluster label as its weight, so clusters.txt lists words by descending label
 * and, within a label, in reverse alphabetical order, one per line as for example "cat,3.0".
 */
public void writeClusters(String[] words, int[] clusters)
{
	Word[] myWords = new Word[words.length];
	for(int i = 0; i < words.length; i++)
	{
		Word w = new Word();
		w.id = i;
		w.weight = clusters[i];
		w.word = words[i];
		myWords[i] = w;
	}
	
	Arrays.sort(myWords);
	
	
	PrintStream original = System.out;
	PrintStream ps = null;
	try {
		ps = new PrintStream(new FileOutputStream(path+"clusters.txt", false), true, "UTF-8");
		System.setOut(ps);
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	}
	
	for(int i = 0; i < myWords.length; i++)
	{			
			
			System.out.println(myWords[i].toString());
	}
	
	
	System.setOut(original);
	if(ps != null)
		ps.close();
}
	
	/**
	 * Builds {"alpha":[...],"tw":[{"weights":[...],"words":[...]},...]} with alpha repeated once
	 * per topic and writes it to tw.json plus a zipped copy. Each topic keeps, in word-id order,
	 * every word whose weight is at least the topK-th largest.
	 */
	public void writeTW(String[] words, double[][] tw, double alpha)
	{
		

		String twS = "\"tw\":[";
		String alphaS = "{\"alpha\":["+alpha;
		for(int t = 1; t < tw.length; t++)
			alphaS = alphaS+","+alpha;
		
		for(int t = 0; t < tw.length; t++)
		{
			double[] w = new double[tw[t].length];
			for(int i = 0; i < tw[t].length; i++)
				w[i] = tw[t][i];
			Arrays.sort(w);
			if(topK >= w.length){}
			// Example with topK 2 and weights {0.1,0.4,0.2}: sorted {0.1,0.2,0.4} gives min = 0.2,
			// so 0.4 and 0.2 are kept. Ties at min can keep more than topK, and when topK covers
			// the whole list, index 0 keeps every word.
			double min = w[Math.max(0, w.length-topK)];
			
			String wordsS = "\"words\":[";
			String weightsS = "{\"weights\":[";
			
			for(int i = 0; i < tw[t].length; i++)
			{
				if(tw[t][i] >= min)
				{
					wordsS = wordsS+"\""+words[i]+"\",";
					
					weightsS += (tw[t][i])+",";
				}
			}
			// Drops the trailing comma left by the loop before closing each list.
			wordsS = wordsS.substring(0, wordsS.length()-1);
			wordsS = wordsS+"]}";
			weightsS = weightsS.substring(0, weightsS.length()-1);
			weightsS = weightsS+"],";
			twS = twS+weightsS+wordsS+",";
		}
		
		alphaS = alphaS+"],";
		twS = twS.substring(0, twS.length()-1);
		
		String r = alphaS+twS+"]}";
	
		String file = path+"tw.json";
		
		writeAndZip(r,file);
	}
	
	public void writeMeta()
	{
		
	}
	
	/**
	 * Declares the operator's parameters: iterations and topics are at least 1, the real-valued
	 * weights are non-negative, and the method category defaults to the group-lasso index.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS, "Number of Iterations for Gibbs Sampling.",
				1, Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS, "Number of Topics.",
				1, Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha metaparameter for Dirichlet",
				0, Double.MAX_VALUE, .25));
		types.add(new ParameterTypeDouble(PARAMETER_BETA, "Beta metaparameter for Dirichlet",
				0, Double.MAX_VALUE, .1));	
		types.add(new ParameterTypeDouble(PARAMETER_LAMBDA, "Lambda: variance of weights for word feature",
				0, Double.MAX_VALUE, .1));	
		types.add(new ParameterTypeDouble(PARAMETER_GAMMA, "Gamma: l1 weight for regularization",
				0, Double.MAX_VALUE, .1));			
		types.add(new ParameterTypeInt(PARAMETER_NUM_WORG_GROUPS, "Number of word groups for group lasso.",
				1, Integer.MAX_VALUE, 20));
		types.add(new ParameterTypeDouble(PARAMETER_A, "a: weight for group lasso",
				0, Double.MAX_VALUE, .5));	
		
		ParameterType type = new ParameterTypeCategory(PARAMETER_METHODS, "The type of the kernel.", methods, LDAGroup);
		type.setExpert(false);
		types.add(type);
		
		types.add(new ParameterTypeString(PARAMETER_GROUP,
				"Attribute name for grouping the word counts."));
		
		types.add(new ParameterTypeBoolean(PARAMETER_REG,
				"Specifies whether to use l1 regularization on parameter of prior.", false, false ));
		types.add(new ParameterTypeBoolean(PARAMETER_WORD_PROB,
				"Use external data for word probs.", false, false ));
		types.add(new ParameterTypeBoolean(PARAMETER_PROXIMAL,
				"Use proximal operator for group lasso.", false, false ));
		
		types.add(new ParameterTypeBoolean(PARAMETER_DFR,
				"Write results out for dfr browser", true, false ));
		types.add(new ParameterTypeDirectory(PARAMETER_PATH,
				"Path for dfr files.", "/home/jdoe/work/Datasets/ResultData/acl2015/"));
		
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
	
	
	
public static void main(String args[])
{
	
}


}
