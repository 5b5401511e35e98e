/*
 * Estimates, by importance sampling, the log likelihood of each document in a bag-of-words example
 * set under fixed word-topic probabilities and a symmetric Dirichlet prior alpha. doWork turns
 * each example's counts into a token list of word indices and reads a word-by-topic matrix from
 * the second input. It then builds a per-token proposal over topics, draws iters topic assignments
 * per token with getDiscrete, and averages the importance weights in log space. The output has one
 * numeric row per test round, and rounds differ only through the random draws.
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
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.analysis.function.Exp;
import org.apache.commons.math3.special.Gamma;

public class LDAFoldInOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_NUMTESTS = "tests";
	static String PARAMETER_ALPHA= "alpha";

	/**
	 * Defaults only; doWork overwrites iters, numTopics and alpha from the parameters before any
	 * use.
	 */
	int iters = 2000;
	int numTopics = 4;
	double alpha = 0.25;

	private final InputPort input = getInputPorts().createPort("example set input");
	private final InputPort inputWords = getInputPorts().createPort("example set words");
	private final OutputPort output = getOutputPorts().createPort("output neg log likelihoods");

	public LDAFoldInOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {

		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		int numTests = getParameterAsInt(PARAMETER_NUMTESTS);
		


		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("negloglikelihood", Ontology.NUMERICAL));

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		
		int numWords = 0;
		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);
			
			Example ex = exampleSet.getExample(0);
			Attributes attr = ex.getAttributes();			
			numWords = attr.size();
			
			String[] words = new String[numWords];

			// One token list per document. Word index j is added once per unit of its count, so
			// attribute order fixes the index used to look up topicassigns.
			TIntArrayList[] documentTokens = new TIntArrayList[exampleSet.size()];			
				
			for (int i = 0; i < exampleSet.size(); i++) {
				
				documentTokens[i] = new TIntArrayList();
				
				ex = exampleSet.getExample(i);
				attr = ex.getAttributes();				
				
				int j = 0;
				for (Attribute att : attr) {
					
					words[j] = att.getName();					
					double frequ = 0;
					if ((frequ = ex.getValue(att)) != 0.0) {
						// The int cast truncates counts, so 2.7 adds two tokens and any value
						// below 1 adds none.
						for (int k = 0; k < (int) frequ; k++) {
							documentTokens[i].add(j);
						}
					}
					j++;
					
				}
			
				
			}
			
			ExampleSet examplesProbs = (ExampleSet) inputWords.getData(ExampleSet.class);
			
			Example ex2 = examplesProbs.getExample(0);
			Attributes atts = ex.getAttributes();	
			

			// Row i of the word set fills topicassigns[i]. That set must have at most numWords
			// rows, in the same order as the document attributes, and at most numTopics columns
			// whose names contain Topic_.
			double[][] topicassigns = new double[numWords][numTopics];
			
			for (int i = 0; i < examplesProbs.size(); i++) {
				
				ex2 = examplesProbs.getExample(i);
				atts = ex2.getAttributes();
				
				int j = 0;
									
				for (Attribute att : atts) {
					if (att.getName().contains("Topic_")) {
						topicassigns[i][j] = ex2.getValue(att);
						j++;
					}
				}
			}
				

			for (int te = 0; te < numTests; te++) {
	
				double perplexity = 0;
				int allCounts = 0;
				
				for (int i = 0; i < documentTokens.length; i++) {
				
					TIntArrayList list = documentTokens[i];
					
								
					// The proposal for a token is its word's topic probabilities renormalized, so
					// alpha cancels. Example: 0.2 and 0.6 with alpha 0.25 give 0.05 and 0.15,
					// whose sum is 0.2, so the proposal is 0.25 and 0.75.
					double[][] proposal = new double[list.size()][numTopics];
					double[] sums = new double[list.size()];
						
					for (int w = 0; w < list.size(); w++) {
					
						for (int t = 0; t < numTopics; t++) {
							proposal[w][t] = topicassigns[list.get(w)][t] * alpha;
							sums[w] += proposal[w][t];
						}
					}
						
					for (int w = 0; w < list.size(); w++) {
						for (int t = 0; t < numTopics; t++) {
							proposal[w][t] /= sums[w];
						}
					}
						
					allCounts += list.size();
						
					// samples[j][k] is the topic of token j in draw k; topiccounts[t][k] counts
					// the tokens that took topic t in draw k.
					int[][] samples = new int[list.size()][];
					int[][] topiccounts = new int[numTopics][iters];
					for (int j = 0; j < list.size(); j++) {
							
						samples[j] = getDiscrete(iters, proposal[j]);
							
						for (int k = 0; k < samples[j].length; k++) {
		
							topiccounts[samples[j][k]][k]++;
						}
					}
						
					// importance sampling estimate of the document log likelihood
					double result = 0;
					double[] log_importance_weights = new double[iters];
					// Each log weight is log p(z) + log p(w given z) - log q(z). The first four
					// terms give the Dirichlet-multinomial log prior of the counts, tmp2 the log
					// word probabilities and tmp3 the log proposal probability.
					for (int k = 0; k < iters; k++) {
							
						double tmp = 0;
						for (int j = 0; j < numTopics; j++) {
							tmp += Gamma.logGamma(topiccounts[j][k] + alpha);
						}
						tmp += Gamma.logGamma(numTopics * alpha);
						tmp -= Gamma.logGamma(list.size() + numTopics * alpha);
						tmp -= numTopics * Gamma.logGamma(alpha);
					
						double tmp2 = 0;
						for (int j = 0; j < list.size(); j++) {
							tmp2 += Math.log(topicassigns[list.get(j)][samples[j][k]]);
						}
						
						double joint = tmp + tmp2;
						
						double tmp3 = 0;
						for (int j = 0; j < list.size(); j++) {						
							tmp3 += Math.log(proposal[j][samples[j][k]]);
						}
						
						Exp exp = new Exp();
						exp.value(-1000);
						
						
						log_importance_weights[k] = joint - tmp3;
		
					}
						
					// Averages the weights as max + log(sum of exp(w - max)) - log(iters), so the
					// exponentials do not underflow. Example: -1000 and -1001 give -1000 + 0.313 -
					// 0.693 = -1000.38.
					double max = Double.NEGATIVE_INFINITY;
					for (int k = 0; k < iters; k++) {
						if (log_importance_weights[k] > max) {
							max = log_importance_weights[k];
						}
					}
					
						
						
					for (int k = 0; k < iters; k++) {
						result += Math.exp(log_importance_weights[k] - max);
					}
						
					perplexity += max + Math.log(result) - Math.log(iters);
					
				}
				
				System.out.println(allCounts);
				System.out.println(perplexity);
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), perplexity);
			}
			
			
			ExampleSet set = new SimpleExampleSet(table);
			output.deliver(set);

		}

		/**
		 * Draws num indices by walking the cumulative sum of probs until it reaches a uniform
		 * number. probs is normalized in place, so the caller's array is rescaled. Example: 0.25
		 * and 0.75 with draw 0.4 move past index 0 and return 1.
		 */
		public int[] getDiscrete(int num, double[] probs) {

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
				double p = Math.random();

				pr = probs[0];

				while (pr < p) {
					j++;
					pr += probs[j];
				}
				res[i] = j;

			}

			return res;

		}

	/**
	 * returns Parameter Types for the LDA fold-in operator
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		// Adds the four parameters doWork reads to those of the superclass.
		List<ParameterType> types = super.getParameterTypes();

		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS, "Number of Iterations for Samplings.", 1,
				Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTESTS, "Number of Iterations for Samplings.", 1,
				Integer.MAX_VALUE, 20));

		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS, "Number of Topics.", 1, Integer.MAX_VALUE, 5));

		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha", 0, Double.MAX_VALUE, 0.25));

		return types;
	}

	public static void main(String args[]) {
		
		

	}

}
