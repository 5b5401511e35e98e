/*
 * Estimates the log likelihood of held-out bag-of-words documents under a fixed topic model and
 * emits one value per repeated test. doWork expands each test row's word counts into a token list,
 * builds a table of distinct time labels and per-time token counts, reads per-topic word
 * probabilities and optional per-topic alpha/beta parameters, then runs one of four sequential
 * estimators per test. Each estimator walks a shuffled document token by token, weighting each
 * topic by a prior built from earlier tokens, by the word's probability and optionally by a
 * time-interval probability, and sums the logs of the per-token totals. The estimators read
 * currentTime, the time maps, sum and rn, so doWork must fill these first.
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

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TDoubleDoubleHashMap;
import gnu.trove.map.hash.TDoubleIntHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.BetaDistribution;

/**
 * Computes the log likelihoods of test documents under an LDA topic model,
 * optionally with supervised time labels.
 */

public class LDAEvaluationSMCOperator extends Operator{
	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_NUMTESTS = "tests";
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_SUPER = "supervised";
	static String PARAMETER_LABEL = "label distribution";
	/**
	 * Array positions match the constants below, because the category parameter yields the index
	 * of the chosen entry.
	 */
	static String [] label = {"Beta","Gaussian","Gompertz", "GomperzUni","Uniform", "TruncatedGomp"};
	static String PARAMETER_MAX_TIME = "max_time";
	static String PARAMETER_CONDITIONAL = "conditional_distribution";
	
	static int BETA = 0;
	static int GAUSSIAN = 1;
	static int GOMPERTZ = 2;
	static int GOMPERTZUNI = 3;
	static int UNI = 4;
	static int TRUNCGOMPERTZ = 5;
	
	/**
	 * Largest time label seen in doWork; distB uses it as the uniform fallback width.
	 */
	double maxTime = 0;
	/**
	 * When true, the estimators divide each token's weights by the prior-weighted time
	 * probability, giving a conditional instead of a joint value.
	 */
	boolean cond = false;

	int iters = 2000;
	int numTopics = 4;
	double alpha = 0.25;
	

	private final InputPort input = getInputPorts().createPort(
			"example set input test documents as BoW");
	private final InputPort inputWords = getInputPorts().createPort(
			"example set topic-word distributions");
	private final InputPort inputParameters = getInputPorts().createPort(
			"example set of topic parameters for label distribution");
	private final OutputPort output = getOutputPorts().createPort(
			"output neg log likelihoods");

	public LDAEvaluationSMCOperator(OperatorDescription description) {
		super(description);
	}

	/*
	 * 
	 * Supervised LDA.
	 * Label distributions: Gompertz, Beta and uniform
	 * 
	 */

	double currentTime = 0;
	
	/**
	 * Gompertz-form density at x divided by cumG(10, a, b), so it integrates to 1 over [0, 10];
	 * with a of 0 it returns 1.
	 */
	public double distG (double x, double a, double b){
		if (a==0) return 1.;
		double tmp = (b*Math.exp(-(b*x + a*Math.exp(-b*x)))*(1.+a*(1-Math.exp(-b*x))));		
		tmp /= (1-Math.exp(-b*10))*Math.exp(-a*Math.exp(-b*10));		
		return tmp;
	}

	/**
	 * Cumulative form of the curve in distG: 0 at x = 0, rising toward 1 as x grows when b is
	 * positive.
	 */
	public double cumG (double x, double a, double b){
		return (1-Math.exp(-b*x))*Math.exp(-a*Math.exp(-b*x));
	}
	
	/**
	 * Mass of the interval (x1, x2]; callers pass the previous distinct time as x1 and the current
	 * one as x2. With a of 0 it uses the empirical token share at x1 instead, e.g. 30 counted
	 * tokens out of a sum of 120 gives 0.25.
	 */
	public double probG (double x1, double x2, double a, double b){
		if (a==0) return timeMap.get(x1)/(double) (sum);
		return (cumG(x2, a, b)-cumG(x1, a, b));
		
	}

	/**
	 * With a of 0 it returns the flat density 1/maxTime; otherwise the Beta density.
	 */
	public double distB (double x,double a , double b, BetaDistribution beta){
		if (a==0) return 1./(double) (maxTime);
		return beta.density(x);
	}
	
	/**
	 * Beta CDF difference over (x1, x2]; since the Beta distribution covers [0, 1], labels outside
	 * that range yield CDF values of 0 or 1.
	 */
	public double probB (double x1, double x2, double a, double b, BetaDistribution beta){
		if (x2<x1) return 0;
		return (beta.cumulativeProbability(x2)-beta.cumulativeProbability(x1));
	}
		
	/**
	 * Ignores both bounds and returns one over the number of distinct times, e.g. 1/3 for three
	 * distinct labels.
	 */
	public double probUni (double x1, double x2){
		return 1./(double) (timeToNextTime.size());
	}
	
	public double probEmp (double x1){
		return timeMap.get(x1)/(double) (sum);
	}
	
	/**
	 * Sums per-document log likelihoods, multiplying each topic's weight by its Gompertz interval
	 * probability for the document's time. Each document's tokens are shuffled with rn, so
	 * repeated calls give different values. The first token uses the flat prior alpha/(K*alpha) =
	 * 1/K; each later token uses (alpha+z[k])/denom, where z[k] accumulates the normalized
	 * responsibilities of earlier tokens. parameters needs a row for every topic and topicassigns
	 * a row for every token id.
	 */
	public double getGompertzLDAPerplexity(TIntArrayList [] documentTokens, double [][] topicassigns, double [][] parameters, double [] times){
		double perplexity = 0;
		double ll = 0;
		for (int i = 0; i < documentTokens.length; i++){
			// times is read with index i, the same index used for documentTokens (kept documents
			// are packed at the front of both).
			currentTime = times[i];
			TIntArrayList list = documentTokens[i];
			if (list==null) continue;
			list.shuffle(rn);
			int firstToken = list.get(0);
			double firstDenom = 0.;
			double norm = 0;
			// firstDenom ends as numTopics*alpha, e.g. 4 topics at alpha 0.25 give 1, so every
			// topic's first prior is 0.25.
			for (int k2 = 0; k2 < numTopics; k2++){
				firstDenom+=alpha;
			}
			double [] z = new double [numTopics];
			double [] w = new double [numTopics];
			for (int k=0; k < numTopics; k++){
				w[k] = (alpha/firstDenom*(topicassigns[firstToken][k])* 
						probG(timeToNextTime.get(currentTime), currentTime, parameters[k][0], parameters[k][1]));
				// The time factor, weighted by the same prior, is summed into norm; without cond,
				// norm is simply 1 and the joint value is kept.
				if (cond) norm+= (alpha/firstDenom*probG(timeToNextTime.get(currentTime), currentTime, parameters[k][0], parameters[k][1]));
				else norm = 1.;
			}
			double firstS = 0;
			for (int k = 0; k < numTopics; k++){
				w[k] /= norm;
			}
			for (int k = 0; k < numTopics; k++){
				firstS += w[k];
			}
			// Assigned rather than added, so each document starts a fresh total before it is added
			// to perplexity.
			ll = Math.log(firstS);
			for (int k = 0; k < numTopics; k++){
				// z starts as the first token's responsibilities, which sum to 1.
				z[k] = w[k] / firstS;
			}
			for (int n=1; n<list.size(); n++){
				int nextToken = list.get(n);
				norm = 0;
				for (int k=0; k < numTopics; k++){
					double denom = 0.;
					// denom equals numTopics*alpha plus the sum of z, which grows by exactly 1 per
					// scored token: with 4 topics, alpha 0.25 and three earlier tokens it is 4. It
					// is the same for every k, so the priors sum to 1.
					for (int k2 = 0; k2 < numTopics; k2++){
						denom+=alpha+z[k2];
					}
					w[k] = ((alpha+z[k])/denom*(topicassigns[nextToken][k])*
							probG(timeToNextTime.get(currentTime), currentTime, parameters[k][0], parameters[k][1]));
					if (cond) norm+= (((alpha+z[k])/denom)*probG(timeToNextTime.get(currentTime), currentTime, parameters[k][0], parameters[k][1]));
					else norm = 1.;
				}
				double S = 0;
				for (int k = 0; k < numTopics; k++){
					w[k] /= norm;
				}
				for (int k = 0; k < numTopics; k++){
					S += w[k];
				}
				// A total S of 0 makes this negative infinity, which then carries into the
				// document and overall sums.
				ll += Math.log(S);
				// Dividing by S first keeps each token's addition to z at a total of exactly 1.
				for (int k = 0; k < numTopics; k++){
					w[k] /= S;
					z[k] += w[k];
				}
			}
			perplexity += ll;
		}
		return perplexity;
	}
	
	/**
	 * Same estimator as the Gompertz one, but each topic's time factor comes from a Beta
	 * distribution built once per call with parameters[p][0] and parameters[p][1] as its two shape
	 * values.
	 */
	public double getBetaLDAPerplexity(TIntArrayList [] documentTokens, double [][] topicassigns, double [][] parameters, double [] times){
		BetaDistribution [] pBeta = new BetaDistribution [parameters.length];
		for (int p = 0; p < parameters.length; p ++){
			pBeta[p] = new BetaDistribution (parameters[p][0], parameters[p][1]);
		}

		double perplexity = 0;
		double ll = 0;
		for (int i = 0; i < documentTokens.length; i++){
			currentTime = times[i];
			TIntArrayList list = documentTokens[i];
			if (list==null) continue;
			list.shuffle(rn);
			int firstToken = list.get(0);
			double firstDenom = 0.;
			double norm = 0;
			for (int k2 = 0; k2 < numTopics; k2++){
				firstDenom+=alpha;
			}
			double [] z = new double [numTopics];
			double [] w = new double [numTopics];
			for (int k=0; k < numTopics; k++){
				w[k] = (alpha/firstDenom*(topicassigns[firstToken][k])* probB(timeToNextTime.get(currentTime), currentTime, parameters[k][0], parameters[k][1], pBeta[k]));
				if (cond) norm+= (alpha/firstDenom*probB(timeToNextTime.get(currentTime), currentTime, parameters[k][0], parameters[k][1], pBeta[k]));
				else norm = 1.;
			}
			for (int k = 0; k < numTopics; k++){
				w[k] /= norm;
			}
			double firstS = 0;
			for (int k = 0; k < numTopics; k++){
				firstS += w[k];
			}
			ll = Math.log(firstS);
			for (int k = 0; k < numTopics; k++){
				z[k] = w[k] / firstS;
			}
			for (int n=1; n<list.size(); n++){
				int nextToken = list.get(n);
				norm = 0;
				for (int k=0; k < numTopics; k++){
					double denom = 0.;
					for (int k2 = 0; k2 < numTopics; k2++){
						denom+=alpha+z[k2];
					}
					w[k] = (((alpha+z[k])/denom)*((topicassigns[nextToken][k]))*
							probB(timeToNextTime.get(currentTime), currentTime, parameters[k][0], parameters[k][1], pBeta[k]));
					if (cond) norm+= (((alpha+z[k])/denom)*probB(timeToNextTime.get(currentTime), currentTime, parameters[k][0], parameters[k][1], pBeta[k]));
					else norm = 1.;
				}
				for (int k = 0; k < numTopics; k++){
					w[k] /= norm;
				}
				double S = 0;
				for (int k = 0; k < numTopics; k++){
					S += w[k];
				}
				ll += Math.log(S);
				for (int k = 0; k < numTopics; k++){
					w[k] /= S;
					z[k] += w[k];
				}
			}
			perplexity += ll;
		}
		return perplexity;
	}
	
	/**
	 * Same estimator with the time factor from probUni, which is equal for all topics.
	 */
	public double getUniformLDAPerplexity(TIntArrayList [] documentTokens, double [][] topicassigns, double [][] parameters, double [] times){
		double perplexity = 0;
		int allCounts = 0;
		double ll = 0;
		for (int i = 0; i < documentTokens.length; i++){
			currentTime = times[i];
			TIntArrayList list = documentTokens[i];
			if (list==null) continue;
			list.shuffle(rn);
			int firstToken = list.get(0);
			double firstDenom = 0.;
			double norm = 0;
			for (int k2 = 0; k2 < numTopics; k2++){
				firstDenom+=alpha;
			}
			double [] z = new double [numTopics];
			double [] w = new double [numTopics];
			for (int k=0; k < numTopics; k++){
				w[k] = (alpha/firstDenom*(topicassigns[firstToken][k])* 
						probUni(timeToNextTime.get(currentTime), currentTime));
				// The priors sum to 1, so with cond norm equals the uniform probability and
				// dividing by it cancels the time factor entirely.
				if (cond) norm+= (alpha/firstDenom*probUni(timeToNextTime.get(currentTime), currentTime));
				else norm = 1.;
			}
			double firstS = 0;
			for (int k = 0; k < numTopics; k++){
				w[k] /= norm;
			}
			for (int k = 0; k < numTopics; k++){
				firstS += w[k];
			}
			ll = Math.log(firstS);
			for (int k = 0; k < numTopics; k++){
				z[k] = w[k] / firstS;
			}
			for (int n=1; n<list.size(); n++){
				int nextToken = list.get(n);
				norm = 0;
				for (int k=0; k < numTopics; k++){
					double denom = 0.;
					for (int k2 = 0; k2 < numTopics; k2++){
						denom+=alpha+z[k2];
					}
					w[k] = (((alpha+z[k])/denom)*((topicassigns[nextToken][k]))*
							probUni(timeToNextTime.get(currentTime), currentTime));
					if (cond) norm+=(((alpha+z[k])/denom)*probUni(timeToNextTime.get(currentTime), currentTime));
					else norm = 1.;
				}
				double S = 0;
				for (int k = 0; k < numTopics; k++){
					w[k] /= norm;
				}
				for (int k = 0; k < numTopics; k++){
					S += w[k];
				}
				ll += Math.log(S);
				for (int k = 0; k < numTopics; k++){
					w[k] /= S;
					z[k] += w[k];
				}
			}
			perplexity += ll;
		}
		return perplexity;
	}
	
	/**
	 * Plain estimator with no time factor and no normalization; only topic priors and word
	 * probabilities enter each token's total.
	 */
	public double getLDAPerplexity(TIntArrayList [] documentTokens, double [][] topicassigns) {
		double perplexity = 0;
		int allCounts = 0;
		double ll = 0;
		for (int i = 0; i < documentTokens.length; i++){
			TIntArrayList list = documentTokens[i];
			if (list==null) continue;
			list.shuffle(rn);
			int firstToken = list.get(0);
			double firstDenom = 0.;
			for (int k2 = 0; k2 < numTopics; k2++){
				firstDenom+=alpha;
			}
			double [] z = new double [numTopics];
			double [] w = new double [numTopics];
			for (int k=0; k < numTopics; k++){
				w[k] = (alpha/firstDenom*(topicassigns[firstToken][k]));
			}
			double firstS = 0;
			for (int k = 0; k < numTopics; k++){
				firstS += w[k];
			}
			ll = Math.log(firstS);
			for (int k = 0; k < numTopics; k++){
				z[k] = w[k] / firstS;
			}
			for (int n=1; n<list.size(); n++){
				int nextToken = list.get(n);
				for (int k=0; k < numTopics; k++){
					double denom = 0.;
					for (int k2 = 0; k2 < numTopics; k2++){
						denom+=alpha+z[k2];
					}
					w[k] = ((alpha+z[k])/denom*(topicassigns[nextToken][k]));
				}
				double S = 0;
				for (int k = 0; k < numTopics; k++){
					S += w[k];
				}
				ll += Math.log(S);
				for (int k = 0; k < numTopics; k++){
					w[k] /= S;
					z[k] += w[k];
				}
			}
			perplexity += ll;
		}
		return perplexity;
	}

	/**
	 * Holds the gap between the last two distinct sorted times once doWork has run.
	 */
	double timeStep = 0;
	/**
	 * Maps each distinct time to the next smaller distinct time, and the smallest to 0: labels 1,
	 * 1, 3, 7 give {1→0, 3→1, 7→3}. Estimators use the pair as the interval (previous, current].
	 */
	TDoubleDoubleHashMap timeToNextTime = new TDoubleDoubleHashMap();
	/**
	 * Starts with 0 and then holds every distinct time except the smallest: for 1, 1, 3, 7 it is
	 * [0, 3, 7].
	 */
	TDoubleArrayList sortedTimeSteps = new TDoubleArrayList();
	/**
	 * Token counts per time label; sum holds their total and is the denominator of the empirical
	 * fallback.
	 */
	TDoubleIntHashMap timeMap = new TDoubleIntHashMap();
	int sum = 0;
	
	/**
	 * Reads parameters and all three inputs, fills the shared state, then runs numTests
	 * evaluations and delivers them as an example set with one numeric attribute.
	 */
	public void doWork() throws OperatorException {
		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		int numTests = getParameterAsInt(PARAMETER_NUMTESTS);
		cond = getParameterAsBoolean(PARAMETER_CONDITIONAL);
		// These fields outlive a single run, so they are reset here; otherwise counts and times
		// from an earlier run would mix in.
		maxTime = 0;
		timeStep = 0;
		sum = 0;
		timeToNextTime.clear();
		sortedTimeSteps.clear();
		timeMap.clear();
		
		boolean locSeed = getParameterAsBoolean("use_local_random_seed");
		int seed = getParameterAsInt("local_random_seed");

		// A fixed seed makes the token shuffles, and thus every test value, reproducible.
		if (locSeed){
			rn = new Random(seed);

		} else rn = new Random(); 

		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("negloglikelihood",Ontology.NUMERICAL));

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');	

		// Input Examples: A Term-document Matrix
		int numWords = 0;
		ExampleSet exampleSet = (ExampleSet)input.getData(ExampleSet.class);		

		// The first example must exist; its attribute count gives the vocabulary size, and a
		// word's token id is its attribute position.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		numWords = attr.size();

		TIntArrayList [] documentTokens = new TIntArrayList [exampleSet.size()];
		double [] labels = null;
		// Labels are collected only when the first example carries a label.
		if (attr.getLabel()!=null) labels = new double [exampleSet.size()];

		int next = 0;
		TDoubleArrayList times = new TDoubleArrayList();
		for (int i=0; i<exampleSet.size(); i++){
			TIntArrayList list = new TIntArrayList();
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();
			if (attr.getLabel()!=null) {
				labels[i] = ex.getLabel();
				times.add(labels[i]);
				if (labels[i] > maxTime) maxTime = labels[i];
			}
			int j=0;
			for (Attribute att : attr){
				double frequ = 0;
				// The count is cast to int, so 2.7 adds two copies of token j and values below 1
				// add none.
				if ((frequ = ex.getValue(att))!=0.){
					for (int k = 0; k < (int) frequ; k++){
						list.add(j);	
					}
				}
				j++;
			}
			// Documents with fewer than two tokens are dropped; kept ones, and their labels, are
			// packed at index next, and next never exceeds i, so no unread label is overwritten.
			// Trailing slots stay null and the estimators skip them.
			if (list.size()>1) {
				documentTokens[next] = list;
				if (labels!=null) labels[next] = labels[i];
				documentTokens[next].shuffle(rn);
				next++;
			}
		}
		
		// times holds labels from all examples, including dropped documents, so they still appear
		// in the time maps.
		times.sort();
		
		if (times.size() >= 1) timeToNextTime.put(times.get(0), 0.);
		sortedTimeSteps.add(0);
		for (int i=1; i < times.size(); i++){
			
			// Equal neighbours are skipped, so each distinct time is entered once.
			if(times.get(i)!= times.get(i-1)){
				timeToNextTime.put(times.get(i), times.get(i-1));
				timeStep = times.get(i)-times.get(i-1);
				sortedTimeSteps.add(times.get(i));
			}
		}
		// Input Examples2: The probabilities of the words of all topics	

		ExampleSet examplesProbs = (ExampleSet)inputWords.getData(ExampleSet.class);
		Example ex2 = examplesProbs.getExample(0);
		Attributes atts = ex.getAttributes();
		// The topic count is replaced by the number of attributes whose name contains "Topic_" in
		// the first row, overriding the parameter.
		numTopics = 0;
		ex2 = examplesProbs.getExample(0);
		atts=ex2.getAttributes();
		for (Attribute att : atts){
			if(att.getName().contains("Topic_")) numTopics++;
		}
		// Row i supplies the probabilities for token id i, so row order must follow the attribute
		// order of the test set.
		numWords = examplesProbs.size();
		
		// topicassigns[w][t] : w word, t topic
		double [][] topicassigns = new double [numWords][numTopics];
		for (int i=0; i<examplesProbs.size(); i++){
			ex2 = examplesProbs.getExample(i);
			atts = ex2.getAttributes();
			int j = 0;
			for (Attribute att : atts){
				if (att.getName().contains("Topic_")){
					// Topic columns are filled in attribute iteration order, and that order fixes
					// topic index j.
					topicassigns[i][j] = ex2.getValue(att);
					j++;
				}
			}
		}

		// Input Examples3: The parameters of the Distributions for every topic		
		ExampleSet examplesParas = (ExampleSet)inputParameters.getDataOrNull(ExampleSet.class);
		double [][] parameters = null;

		// The port is optional; each row gives one topic's pair, with names containing "alpha"
		// filling slot 0 and "beta" slot 1; a name containing both fills both.
		if (examplesParas!=null){
			parameters = new double [examplesParas.size()][2];
			for (int i=0; i<examplesParas.size(); i++){
				ex2 = examplesParas.getExample(i);
				atts = ex2.getAttributes();
				for (Attribute att : atts){
					if (att.getName().contains("alpha")){
						parameters[i][0] = ex2.getValue(att);
					}
					if (att.getName().contains("beta")){
						parameters[i][1] = ex2.getValue(att);
					}

				}
			}
		}

		// Count the tokens per time label
		for (int i = 0; i < documentTokens.length; i++){
			TIntArrayList list = documentTokens[i];
			if (list==null || labels==null) continue;
			double time = labels[i];
			// Starting at n = 1 counts one fewer than the document's token total, keyed by the
			// document's label.
			for (int n=1; n<list.size(); n++){
				sum++;
				int c = 1;
				if (timeMap.contains(time)) c += timeMap.get(time);
				timeMap.put(time, c);
			}
		}
		
		// Evaluate the model numTests times
		

		for (int te=0; te<numTests; te++){
			double perplexity = 0;
			// Both values are read inside the loop but are the same on every iteration.
			boolean supervised = getParameterAsBoolean(PARAMETER_SUPER);
			int l = getParameterAsInt(PARAMETER_LABEL);

			// Supervised mode needs both parameters and labels; Gaussian, Uniform and
			// TruncatedGomp all fall to the uniform estimator here. Otherwise Uniform with labels
			// still uses it, and every other case runs the plain estimator.
			if (supervised && parameters!=null && labels!=null){
				if (l==GOMPERTZ || l ==GOMPERTZUNI) {
					perplexity = getGompertzLDAPerplexity(documentTokens, topicassigns, parameters, labels);
				} else if (l==BETA){
					perplexity = getBetaLDAPerplexity(documentTokens, topicassigns, parameters, labels);
				}
				else {
					perplexity = getUniformLDAPerplexity(documentTokens, topicassigns, parameters, labels);
				}
			}
			//uniform
			else if(l ==UNI && labels!=null){
				perplexity = getUniformLDAPerplexity(documentTokens, topicassigns, parameters, labels);
			}
			//unsupervised
			else{
				perplexity = getLDAPerplexity(documentTokens, topicassigns);
			}
			// Each test value is printed to standard output and also stored as one row, so the
			// output holds numTests rows.
			System.out.println(perplexity);
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), perplexity);
		}
		ExampleSet set = new SimpleExampleSet(table);
		output.deliver(set);
		

	}

	/**
	 * Shared generator set in doWork; the estimators and getDiscrete use it, so doWork must run
	 * first.
	 */
	Random rn = null;

	/**
	 * get_discrete - commonly used in text classification etc. Get a random
	 * store with the help of a pseudo random generator and according to given
	 * probabilities (array of n elements p_i with sum(p) = 1)
	 * 
	 * @param num:
	 *            number of samples to be drawn
	 * @return the indices of the drawn samples
	 */
	public int[] getDiscrete(int num, double[] probs) {
		// probs is normalized in place, so the caller's array is changed; with an all-zero array
		// every entry becomes NaN.
		double sum = 0;
		for (int i = 0; i < probs.length; i++) {
			sum += probs[i];
		}
		for (int i = 0; i < probs.length; i++) {
			probs[i] /= sum;
		}
		double pr = 0;
		int[] res = new int[num];
		for (int i = 0; i < num; i++) {
			int j = 0;
			double p = rn.nextDouble();
			// Walks the cumulative sum until it reaches p: for probs {1, 3}, normalized to {0.25,
			// 0.75}, p = 0.5 passes 0.25, reaches 1.0 at j = 1, and returns index 1.
			for (pr = probs[0]; pr < p; pr += probs[j]) {
				j++;
			}
			res[i] = j;

		}
		return (res);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Both integer parameters accept 1 up to Integer.MAX_VALUE.
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS, "Number of Iterations for Samplings.", 1, Integer.MAX_VALUE,2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTESTS, "Number of Iterations for Samplings.", 1, Integer.MAX_VALUE,20));

		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS, "Number of Topics.", 1, Integer.MAX_VALUE,5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha",0,Double.MAX_VALUE,0.25));
		types.add(new ParameterTypeBoolean(PARAMETER_SUPER, "Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ", false, false));
		// Default index 1 selects Gaussian from the label array.
		ParameterType type = new ParameterTypeCategory(PARAMETER_LABEL,"Label distribution.",label,1);
		type.setExpert(false);
		types.add(type);
		types.add(new ParameterTypeBoolean(PARAMETER_CONDITIONAL, "Use conditional distribution instead of joint distribution. ", false, false));

		// Adds the use_local_random_seed and local_random_seed parameters that doWork reads to
		// seed rn.
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		return types;

	}

	public static void main(String[] args) {

	}

}
