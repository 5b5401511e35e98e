/*
 * Estimates how well a fixed word-topic weight table explains a corpus. doWork turns each document
 * row into a list of word indices, repeating each word by its truncated count, and reads the
 * weight table from the second input. Then, numTests times, it runs a sequential left-to-right
 * recursion over every document and writes the summed log of the per-token predictive
 * probabilities as one numeric row. Each pass reshuffles token order with the shared Random, so
 * rows differ between tests unless the seed is fixed. The three get...Perplexity helpers repeat
 * the same recursion; two of them also weight each topic by a time density evaluated at
 * currentTime.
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
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.BetaDistribution;

public class CopyOfLDAEvaluationSMCOperator extends Operator {
	
	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_NUMTESTS = "tests";
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_SUPER = "supervised";
	static String PARAMETER_LABEL = "label distribution";
	
	/**
	 * Choices for the label-distribution category parameter. BETA to GOMPERTZUNI below are their
	 * positions in this array, and the category defaults to index 1.
	 */
	static String[] label = { "Beta","Gaussian","Gompertz","GomperzUni"};
	static int BETA = 0;
	static int GAUSSIAN = 1;
	static int GOMPERTZ = 2;
	static int GOMPERTZUNI = 3;
	
	
	/**
	 * These are only initial values: doWork overwrites all three from the operator parameters
	 * before any likelihood is computed.
	 */
	int iters = 2000;
	int numTopics = 4;
	double alpha = 0.25;
	
	/**
	 * Document input: one row per document and one attribute per word, holding that word's count.
	 * The attribute order defines the word index used everywhere else.
	 */
	private final InputPort input = getInputPorts().createPort("example set input");
	/**
	 * Word-topic input: row i holds topic weights for word i, read from columns whose names
	 * contain "Topic_".
	 */
	private final InputPort inputWords = getInputPorts().createPort("example set words");
	private final InputPort inputParameters = getInputPorts().createPort("example set of topic parameters for distribution");
	private final OutputPort output = getOutputPorts().createPort("output neg log likelihoods");
	
	
	public CopyOfLDAEvaluationSMCOperator(OperatorDescription description) {
		super(description);
		
	}
	/**
	 * The time at which the helpers evaluate topic densities. doWork sets it to each document's
	 * label when a label attribute exists; otherwise it keeps its last value, starting at 0.
	 */
	double currentTime = 0.;

	/**
	 * Evaluates b·exp(-(b·x + a·e^(-b·x)))·(1 + a·(1 - e^(-b·x))) with a = alpha and b = beta. For
	 * example, at x = 0 the inner exponential is 1, so the result is b·e^(-a).
	 */
	public static double distG(double x, double alpha, double beta) {
		double g = beta * Math.exp(-(beta * x + alpha * Math.exp(-(beta * x))))
				* (1. + alpha * (1. - Math.exp(-beta * x)));
		return g;
	}
	
	
	/**
	 * Runs the recursion of getLDAPerplexity, but multiplies each topic's weight by distG at
	 * currentTime, with parameters[k] = {alpha, beta} for topic k. Unlike doWork, it does not skip
	 * documents that have no tokens.
	 */
	public double getGompertzLDAPerplexity(TIntArrayList[] documentTokens, double[][] topicassigns, double[][] parameters) {
		
		double perplexity = 0.;
		int allCounts = 0;
		double ll =0.;
		
		for (int i = 0; i < documentTokens.length; i++) {
			
			TIntArrayList list = documentTokens[i];
			
			
			
			// Shuffling changes the order in which tokens are conditioned on, and with it the
			// estimate. This also reorders the caller's list in place.
			list.shuffle(rn);
			int firstToken = list.get(0);
			double firstDenom = 0.; 
			// The result is numTopics·alpha; with the defaults, 4·0.25 = 1.
			for (int k=0;k<numTopics;k++){
				firstDenom += alpha;
				
			}
			
			double[] z = new double[numTopics];
			double[] w = new double[numTopics];
			for (int k=0;k<numTopics;k++){
				// The first token has no history, so each topic's prior share is alpha/(K·alpha) =
				// 1/K. That share is scaled by the word's weight for the topic and by the time
				// density.
				w[k] = alpha/firstDenom * topicassigns[firstToken][k] * distG(currentTime, parameters[k][0], parameters[k][1]);
				
			}
			
			double firstS = 0.;
			for (int k=0;k<numTopics;k++){
				firstS+= w[k];
			}
			
			// Assigned rather than added, so each document starts a fresh sum before it is added
			// to perplexity.
			ll = Math.log(firstS);
			
			for (int k=0;k<numTopics;k++){
				// z holds expected topic counts so far; after the first token they sum to 1.
				z[k] = w[k]/firstS;
			}
			
			for (int n=1;n<list.size();n++){
				
				int nextToken = list.get(n);
				for (int k=0;k<numTopics;k++){
					double denom = 0.;
					// Because z sums to n after n tokens, denom equals K·alpha + n. For example,
					// with K = 4, alpha = 0.25 and n = 1, denom is 2.
					for (int k2=0;k2<numTopics;k2++){
						denom+= (alpha+z[k2]);
					}
					w[k] = (alpha+z[k])/denom * topicassigns[nextToken][k]* distG(currentTime, parameters[k][0], parameters[k][1]);
					
				}
				double S = 0.;
				for (int k=0;k<numTopics;k++){
					S+= w[k];
				}
				
				// S is the predictive probability of this token given the earlier ones. A word
				// whose weight row is all zero makes S zero and the log -infinity.
				ll += Math.log(S);
				
				for (int k=0;k<numTopics;k++){
					// Normalising turns w into this token's topic posterior; adding it to z keeps
					// z summing to the number of tokens seen.
					w[k]/=S;
					z[k] +=w[k];
				}
			}
			perplexity += ll;
			
		}
			return perplexity;
	}
	
	/**
	 * Same recursion as getGompertzLDAPerplexity, with the time factor taken from a Beta density
	 * built from parameters[k] = {shape1, shape2}. Commons-math returns density 0 outside [0, 1],
	 * so a currentTime outside that range zeroes every weight.
	 */
	public double getBetaLDAPerplexity(TIntArrayList[] documentTokens, double[][] topicassigns, double[][] parameters) {
		
		
		
		
		// One distribution per parameter row, built once per call. Rows are indexed by topic, so
		// there must be at least numTopics rows.
		BetaDistribution[] pBeta = new BetaDistribution[parameters.length];
		for (int p=0;p<parameters.length;p++)
			pBeta[p] = new BetaDistribution(parameters[p][0],parameters[p][1]);
	
		
		
		
		double perplexity = 0.;
		int allCounts = 0;
		double ll =0.;
		
		for (int i = 0; i < documentTokens.length; i++) {
			
			TIntArrayList list = documentTokens[i];
			
			
			
			list.shuffle(rn);
			int firstToken = list.get(0);
			double firstDenom = 0.; 
			for (int k=0;k<numTopics;k++){
				firstDenom += alpha;
				
			}
			
			double[] z = new double[numTopics];
			double[] w = new double[numTopics];
			for (int k=0;k<numTopics;k++){
				w[k] = alpha/firstDenom * topicassigns[firstToken][k] * pBeta[k].density(currentTime);
				
			}
			
			double firstS = 0.;
			for (int k=0;k<numTopics;k++){
				firstS+= w[k];
			}
			
			ll = Math.log(firstS);
			
			for (int k=0;k<numTopics;k++){
				z[k] = w[k]/firstS;
			}
			
			for (int n=1;n<list.size();n++){
				
				int nextToken = list.get(n);
				for (int k=0;k<numTopics;k++){
					double denom = 0.;
					for (int k2=0;k2<numTopics;k2++){
						denom+= (alpha+z[k2]);
					}
					w[k] = (alpha+z[k])/denom * topicassigns[nextToken][k]*pBeta[k].density(currentTime);
					
				}
				double S = 0.;
				for (int k=0;k<numTopics;k++){
					S+= w[k];
				}
				
				ll += Math.log(S);
				
				for (int k=0;k<numTopics;k++){
					w[k]/=S;
					z[k] +=w[k];
				}
			}
			perplexity += ll;
		}
		
			return perplexity;
	}
	
	
	
	/**
	 * The recursion with no time factor. For each topic, the weight is (alpha + expected count) /
	 * (K·alpha + n) times the word's topic weight; the logs of the per-token sums are added up.
	 */
	public double getLDAPerplexity(TIntArrayList[] documentTokens, double[][] topicassigns) {
		double perplexity = 0.;
		int allCounts = 0;
		double ll =0.;
		for (int i = 0; i < documentTokens.length; i++) {
			
			TIntArrayList list = documentTokens[i];
			
			
			list.shuffle(rn);
			int firstToken = list.get(0);
			double firstDenom = 0.; 
			for (int k=0;k<numTopics;k++){
				firstDenom += alpha;
				
			}
			
			double[] z = new double[numTopics];
			double[] w = new double[numTopics];
			for (int k=0;k<numTopics;k++){
				w[k] = alpha/firstDenom * topicassigns[firstToken][k];
				
			}
			
			double firstS = 0.;
			for (int k=0;k<numTopics;k++){
				firstS+= w[k];
			}
			
			ll = Math.log(firstS);
			
			for (int k=0;k<numTopics;k++){
				z[k] = w[k]/firstS;
			}
			
			for (int n=1;n<list.size();n++){
				
				int nextToken = list.get(n);
				for (int k=0;k<numTopics;k++){
					double denom = 0.;
					for (int k2=0;k2<numTopics;k2++){
						denom+= (alpha+z[k2]);
					}
					w[k] = (alpha+z[k])/denom * topicassigns[nextToken][k];
					
				}
				double S = 0.;
				for (int k=0;k<numTopics;k++){
					S+= w[k];
				}
				
				ll += Math.log(S);
				
				for (int k=0;k<numTopics;k++){
					w[k]/=S;
					z[k] +=w[k];
				}
			}
			perplexity += ll;
		}
		return perplexity;
	}
	
	/**
	 * Parameters must be read and rn seeded first, because every later shuffle draws from rn.
	 */
	public void doWork() throws OperatorException {
		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		int numTests = getParameterAsInt(PARAMETER_NUMTESTS);
		
		boolean locSeed = getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED);
		int seed =  getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED);
		
		// A fixed local seed makes the shuffles, and therefore every output row, repeatable.
		if (locSeed)
			rn = new Random(seed);
		else rn = new Random();
		
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("negloglikelihood", Ontology.NUMERICAL));

		
		// The output table has one numeric column and gets one row per test.
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
		
		
		// reading word dictionary and tokenized documents
		int numWords = 0;
		// The vocabulary size comes from the first example's attributes, so the input must have at
		// least one row, and all rows share the same attributes.
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		numWords = attr.size();
		String[] words = new String[numWords];
		
		TIntArrayList[] documentTokens = new TIntArrayList[exampleSet.size()];
		double[] labels = null;
		// The labels array exists only when a label attribute is present; otherwise currentTime is
		// never changed.
		if (attr.getLabel()!= null)
			labels = new double[exampleSet.size()];
		for (int i = 0; i < exampleSet.size(); i++) {
			documentTokens[i] = new TIntArrayList();
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();
			
			if (attr.getLabel()!= null)
				labels[i] = ex.getLabel();
			
			int j=0;
	
			// j counts attributes in iteration order, so it must line up with the row order of the
			// word-topic table.
			for (Attribute att: attr){
				words[j] = att.getName();
				double frequ = 0.;
				if ((frequ = ex.getValue(att)) != 0.) {
					
					// The cast truncates: a count of 2.7 yields two copies of word j, and counts
					// below 1 yield none.
					for (int k = 0; k < (int)frequ; k++) {
						
					documentTokens[i].add(j);
					}
					
				}
				j++;
			}
			documentTokens[i].shuffle(rn);
		}
		// read topic assignments and create count array
		
		
		ExampleSet examplesProbs = inputWords.getData(ExampleSet.class);
		Example ex2 = examplesProbs.getExample(0);
		Attributes atts = ex.getAttributes();
		// Rows are words and columns are topics. Rows with no matching input row stay zero.
		double[][] topicassigns = new double[numWords][numTopics];
		for (int i = 0; i < examplesProbs.size(); i++) {
			ex2 = examplesProbs.getExample(i);
			atts = ex2.getAttributes();
			int j=0;
			// The j-th "Topic_" column fills topic j. The table needs at most numTopics such
			// columns and at most numWords rows to fit the array.
			for (Attribute att: atts){
				if (att.getName().contains("Topic_")){
						
						topicassigns[i][j] = ex2.getValue(att);
					j++;
				}
				
						}
			}
		
			
		
		for (int te=0;te<numTests;te++){
			
			double perplexity = 0.;
		int allCounts = 0;
		double ll =0.;
		for (int i = 0; i < documentTokens.length; i++) {
			if (labels != null)
			currentTime = labels[i];
			
			TIntArrayList list = documentTokens[i];
			// A document without tokens adds nothing to the likelihood.
			if (list.isEmpty()) continue;
			
			// Reshuffled on every test, so each test conditions the tokens in a different order.
			list.shuffle(rn);
			int firstToken = list.get(0);
			double firstDenom = 0.; 
			for (int k=0;k<numTopics;k++){
				firstDenom += alpha;
				
			}
			
			double[] z = new double[numTopics];
			double[] w = new double[numTopics];
			for (int k=0;k<numTopics;k++){
				// From here to the end of the document loop, the steps match getLDAPerplexity,
				// except that empty documents are skipped above.
				w[k] = alpha/firstDenom * topicassigns[firstToken][k];
				
			}
			
			double firstS = 0.;
			for (int k=0;k<numTopics;k++){
				firstS+= w[k];
			}
			
			ll = Math.log(firstS);
			
			for (int k=0;k<numTopics;k++){
				z[k] = w[k]/firstS;
			}
			
			for (int n=1;n<list.size();n++){
				
				int nextToken = list.get(n);
				for (int k=0;k<numTopics;k++){
					double denom = 0.;
					for (int k2=0;k2<numTopics;k2++){
						denom+= (alpha+z[k2]);
					}
					w[k] = (alpha+z[k])/denom * topicassigns[nextToken][k];
					
				}
				double S = 0.;
				for (int k=0;k<numTopics;k++){
					S+= w[k];
				}
				
				ll += Math.log(S);
				
				for (int k=0;k<numTopics;k++){
					w[k]/=S;
					z[k] +=w[k];
				}
			}
			// The sum over documents of their log predictive probabilities is what gets stored in
			// the negloglikelihood column.
			perplexity += ll;
		}
		
		System.out.println(allCounts);

		System.out.println(perplexity);
		// One row is added per test, so the output has numTests rows.
		DataRow row = factory.create(table.getNumberOfAttributes());
		table.addDataRow(row);
		row.set(attributeList.get(0), perplexity);
		}
		ExampleSet set = new SimpleExampleSet(table);
		output.deliver(set);
	
	}
	
	Random rn = null;
	
	/**
	 * Normalises probs in place, which modifies the caller's array, then draws num indices by
	 * inverse CDF. For example, probs {1, 3} becomes {0.25, 0.75}, and a draw of 0.5 passes 0.25
	 * and stops at index 1.
	 */
	public int[] getDiscrete(int num, double[] probs){
		double sum = 0;
		for (int i=0;i<probs.length;i++)
			sum+= probs[i];
		for (int i=0;i<probs.length;i++)
			probs[i]/=sum;
		double pr = 0.;
		int[] res = new int[num];
		for (int i=0;i<num;i++){
			int j = 0;
			double p = rn.nextDouble();
			pr=probs[0];
			// Walks the cumulative sum until it reaches the uniform draw.
			while (pr < p){
				j++;
				pr+= probs[j];
			}
			res[i] = j;
		}
		
		return res;
		
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		// Defaults are 2000 iterations, 20 tests, 5 topics and alpha 0.25, plus the shared
		// random-seed parameters.
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS, "Number of Iterations for Samplings.",1, Integer.MAX_VALUE,2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTESTS, "Number of Iterations for Samplings.",1, Integer.MAX_VALUE,20));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS, "Number of Topics.",1, Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha", 0., Double.MAX_VALUE, 0.25));
		types.add(new ParameterTypeBoolean(PARAMETER_SUPER, "Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ", false,false));
		ParameterType type = 
				new ParameterTypeCategory(PARAMETER_LABEL, 
						"Label distribution.", 
						label , 1);
				type.setExpert(false);
				types.add(type);
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return types;
	}
	
	public static void main(String[] args) {
	
	}
}
