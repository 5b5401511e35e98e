/*
 * Scores how well word vectors (topic or singular-vector columns) predict held-out test documents.
 * doWork turns each test row into a list of word ids, either by tokenising a text column or by
 * repeating each word-count column as many times as its count. It then reads one vector per word
 * from the second input. Each document is scored token by token, with every token's probability
 * set from the cosine between its vector and the summed vectors of the tokens before it. The
 * scoring is repeated with a fresh random order of tokens per test, and each test's summed log
 * probability becomes one row of the output set.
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
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LSAEvaluationOperator extends Operator {
	
	

	static String PARAMETER_NUMITERATIONS = "iterations";

	static String PARAMETER_NUMTOPICS = "number_of_topics";
	
	static String PARAMETER_NUMTESTS = "tests";
	
	static String PARAMETER_ALPHA = "alpha";
	
	static String PARAMETER_TEXT_ATTRIBUTE = "text_attribute";

	/**
	 * The value read for this key is fetched in doWork but not kept.
	 */
	static String PARAMETER_GAMMA = "smooting_gamma";
	
	static String PARAMETER_SUPER = "supervised";
	
	
	int iters = 2000;
	
	int numTopics = 4;
	
	double alpha = 0.25;
	
	
	/**
	 * Largest label seen so far; it only ever grows, and doWork does not reset it.
	 */
	double maxTime = 0.0;
	
	

	// instantiation of input/outputports that will be shown
	private final InputPort input = (InputPort) getInputPorts().createPort(
			"example set test set input as word-vectors");

	/**
	 * Its rows give one vector per word, and its column names decide the vector length.
	 */
	private final InputPort inputWords = (InputPort) getInputPorts().createPort(
			"example set of words represented as factors (for instance singular vectors)");

	private final OutputPort output = (OutputPort) getOutputPorts().createPort(
			"output neg log likelihoods");

	public LSAEvaluationOperator(OperatorDescription description) {
		super(description);
	}

	public void doWork() throws OperatorException {

		
		// numTopics read here is replaced later by the count of vector columns in the word input.
		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		
		
		
		int numTests = getParameterAsInt(PARAMETER_NUMTESTS);
		

		getParameterAsDouble(PARAMETER_GAMMA);
		
		boolean supervised = getParameterAsBoolean(PARAMETER_SUPER);
		
		// Get Random
		boolean locSeed = getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED);
		int seed = getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED);
		if (locSeed) {
			// A seeded generator makes the token shuffles, and therefore the output rows,
			// repeatable.
			rn = new Random(seed);
		} else {
			rn = new Random();
		}
		
		
		List<Attribute>attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("negloglikelihood", Ontology.NUMERICAL));
		MemoryExampleTable table = new MemoryExampleTable(attributeList );
		
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		

		int numWords = 0;

		ExampleSet exampleSet = input.getData(ExampleSet.class);
		
		// The attribute layout is taken from the first example and assumed to hold for every row.
		Example ex = exampleSet.getExample(0);
		
		Attributes attr = ex.getAttributes();

		TIntArrayList[] documentTokens = new TIntArrayList[exampleSet.size()];
		
		Attribute textAttribute = null;
		
		String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
		
		// With an empty name parameter, every string attribute matches and the last one in
		// iteration order is used.
		for(Attribute att : attr){
			if(Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)){
				if(colName.equals("")){
					textAttribute = att;
				}else if(colName.equals(att.getName())){
					textAttribute = att;
				}
				
			}
		}
		
		// Check if labels are given (might be used for supervised models)
		double[] labels = null;

		// Check if predictions are given (might be used for supervised models)
		double[] predictions = null;
		
		TDoubleArrayList times = new TDoubleArrayList();
		
		TObjectIntHashMap<String> wordToId = new TObjectIntHashMap<String>();

		if(textAttribute != null){
			TObjectIntHashMap<String> attToId = wordToId;		
			ex = exampleSet.getExample(0);	
			attr = ex.getAttributes();
			
			
			int id = 0;
			for(Attribute att : attr){
				if(att == textAttribute){
					continue;
				}
				// Ids run 0,1,2,... in attribute order with the text column skipped, so each other
				// column name becomes a vocabulary word keyed in trimmed lower case.
				attToId.put(att.getName().trim().toLowerCase(), id);
				id += 1;
			}
			
			
			
			for(int i = 0; i < exampleSet.size(); ++i){
				ex = exampleSet.getExample(i);	
				attr = ex.getAttributes();
				String text = ex.getValueAsString(textAttribute);
				// Only tokens that equal a column name after trimming and lower-casing are kept,
				// so words outside the vocabulary vanish.
				String tokens[] = text.split(" ");
				// Add document
				documentTokens[i] = new TIntArrayList();
				for (String token : tokens) {
					if(attToId.contains(token.trim().toLowerCase())){
						documentTokens[i].add(attToId.get(token.trim().toLowerCase()));
					}
					
				}
			}
			
			
		}else{
			
		
			if ( attr.getLabel() != null) {
				labels = new double[exampleSet.size()];
			}

			if ( attr.getPredictedLabel() != null) {
				predictions = new double[exampleSet.size()];
			}

			
		
			// Get Words
			ex = exampleSet.getExample(0);	
			attr = ex.getAttributes();
			
			
			int j = 0;
			for(Attribute att : attr){
				// Keys here are trimmed but not lower-cased, unlike the text branch, so the word
				// input must match case exactly.
				wordToId.put(att.getName().trim(), j);
				j += 1;
			}
			
			for(int i = 0; i < exampleSet.size(); ++i){
				documentTokens[i] = new TIntArrayList();
				ex = exampleSet.getExample(i);	
				attr = ex.getAttributes();
				
				if ( attr.getLabel() != null) {
					labels[i] = ex.getLabel();
					
					times.add(labels[i]);
					
					if(labels[i] > maxTime){
						maxTime = labels[i];
					}

				}

				if ( attr.getPredictedLabel() != null) {
					predictions[i] = ex.getPredictedLabel();
				}
				
				j = 0;
				double frequ = 0.0;
				for(Attribute att : attr){
					
					 if((frequ = ex.getValue(att)) != 0.0){
						 // The count is truncated, so 2.7 adds the word twice, and values below 1
						 // add nothing.
						 for(int k = 0; k < (int) frequ; ++k){
							 documentTokens[i].add(wordToId.get(att.getName().trim()));
						 }
						 
					 }
					
					
					j += 1;
				}
				 // shuffle to avoid bias
				 documentTokens[i].shuffle(rn);
			}
		
		}
			
		
		ExampleSet examplesProbs = inputWords.getData(ExampleSet.class);
		
		Example ex2 = examplesProbs.getExample(0);
		
		Attributes atts = ex.getAttributes();
		
		numWords = examplesProbs.size();
		
		numTopics = 0;
		
		// Count the topic columns of the first word only
		for(int i = 0; i < examplesProbs.size();++i){
			ex2 = examplesProbs.getExample(i);	
			atts = ex2.getAttributes();
			for(Attribute att : atts){
				
				// Only the first row's columns are counted; later rows must not have more matching
				// columns, or filling nn runs past its end.
				if(att.getName().contains("Topic_") || att.getName().contains("svd_")){
					 numTopics += 1;
				}
			}
			break;
		}
		
		TIntObjectHashMap<double[]> topicassigns = new TIntObjectHashMap<double[]>();
		
		// Get Words and topic assignments
		TIntHashSet setI = new TIntHashSet();
		for(int i = 0; i < examplesProbs.size();++i){
			ex2 = examplesProbs.getExample(i);	
			atts = ex2.getAttributes();
			
			int j = 0;
			int nextI = i;
			if(atts.get("Word") != null){
				// A word column maps rows to test word ids; a word not seen in the test set is
				// skipped. Without the column, row index is used.
				String word = ex2.getValueAsString(atts.get("Word"));
				if(textAttribute != null){
					word = word.trim().toLowerCase();
				}
				if(!wordToId.containsKey(word)){
					continue;
				}
				nextI = wordToId.get(word);
			}
			// setI holds every word id that has a vector; if two rows map to one id, the later
			// row's vector replaces the earlier one.
			setI.add(nextI);
			double nn[] = new double[numTopics];
			
			
			
			for(Attribute att : atts){
				
				if(att.getName().contains("Topic_") || att.getName().contains("svd_")){
					nn[j] = ex2.getValue(att);
					j += 1;
					
					
				}
			}
			
			topicassigns.put(nextI, nn);
			
		}

		
		
		// Each test reshuffles the documents, so the rows differ only through token order.
		for(int te = 0; te < numTests; te += 1){
			double perplexity = 0.0;
			int allCounts = 0;
			
			for(int i = 0; i < documentTokens.length; ++i){
				TIntArrayList list = documentTokens[i];
				TIntHashSet remove = new TIntHashSet();
				
				for(int position = 0; position < list.size(); ++position){
					int w = list.get(position); 
					
					if(!setI.contains(w)){
						remove.add(w);
					}
				}
				// The removal changes documentTokens itself, so later tests start from the already
				// filtered lists.
				list.removeAll(remove);
				if(list.size() < 1){
					continue;
				}
				// shuffle to avoid bias
				list.shuffle(rn);
				
				double props[] = new double[list.size()];
				// The first token has no preceding context, so it gets a uniform probability over
				// all rows of the word input.
				props[0] = 1 / (double) numWords;
				double cosines [] = new double[list.size()];
				double minCosines [] = new double[list.size()];
				double sumCosines [] = new double[list.size()];
				for(int limit = 1; limit < list.size(); ++limit){
					// Create Centroid
					double C[] = new double[numTopics];
					for(int position = 0; position < limit; ++position){
						int w = list.get(position); 
						for(int index = 0; index < numTopics; ++index){
							if(setI.contains(w)){
								C[index] += topicassigns.get(w)[index];
							}
						}
					}
					
					int nw = list.get(limit); 
					cosines[limit] = cos(C, topicassigns.get(nw));
					// The minimum and the sum are taken over every word vector, and neither
					// depends on the order in which values() fills the array.
					minCosines[limit] = minCos(C, topicassigns.values(new double[topicassigns.size()][numTopics])); 
					sumCosines[limit] = sumCos(C, topicassigns.values(new double[topicassigns.size()][numTopics]));
					// Each word's cosine is shifted by (min - 0.001), so all shifted values are
					// positive and they sum to the denominator. Example: cosines 0.2, 0.5, 0.9
					// give min 0.2, sum 1.6 and denominator 1.6 - 3*0.199 = 1.003; a next word
					// with cosine 0.5 gets 0.301/1.003, about 0.30.
					props[limit] = (cos(topicassigns.get(nw), C) - minCosines[limit] + 0.001)/(sumCosines[limit] - topicassigns.size() * (minCosines[limit] - 0.001));
				}
				
				
				for(int limit = 0; limit < list.size(); ++limit){
					if(supervised && predictions != null && labels != null){
						// In supervised mode with both labels and predictions present, the
						// absolute prediction error of the document is added once for each of its
						// tokens.
						perplexity += Math.log(props[limit]) + Math.abs(predictions[i]-labels[i]);
					}else{
						perplexity += Math.log(props[limit]);
					}
					
				}
			}
			System.out.println(allCounts);
			System.out.println(perplexity);
			// One output row per test holds that test's summed log probability.
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), perplexity);
			
					
		}
		
		
		
		
		ExampleSet set = new SimpleExampleSet(table);
		output.deliver(set);
		
	}
	
	public double minCos(double x[], double Y[][]){
		// Returns positive infinity when Y is empty.
		double min = Double.POSITIVE_INFINITY;
		for(int i = 0; i < Y.length; ++i){
			double tmp = cos(x, Y[i]);
			if(tmp < min ){
				min = tmp;
			}
		}
		return min;
	}
	
	/**
	 * Returns 0.0 when Y is empty, and NaN if any cosine is NaN.
	 */
	public double sumCos(double x[], double Y[][]){
		double sum = 0.0;
		for(int i = 0; i < Y.length; ++i){
			sum += cos(x, Y[i]);
		}
		return sum;
	}
		

	
	/**
	 * returns cosine similarity
	 * @param x
	 * @param y
	 * @return
	 */
	public double cos(double x[], double y[]){
		// The loop length comes from x, so y must be at least as long; a zero-length vector on
		// either side gives 0/0, which is NaN.
		double nx = 0.0, ny = 0.0, dot = 0.0;
		for(int i = 0; i < x.length; ++i){
			nx += x[i] * x[i];
			ny += y[i] * y[i];
			dot += x[i] * y[i]; 
		}
		nx = java.lang.Math.sqrt(nx);
		ny = java.lang.Math.sqrt(ny);
		return dot/(nx * ny);
	}
	
	Random rn = null;
	
	/**
	 * Returns Discrete Samples
	 * @param num Number of samples
	 * @param probs Vector containing the probabilities
	 * @return
	 */
	public int[] getDiscrete(int num, double probs[]){
		
		// probs is normalised in place, so the caller's array is changed. rn must already be
		// assigned, which doWork does.
		double sum = 0.0;
		for(int i = 0; i < probs.length; ++i){
			sum += probs[i];
		}
		for(int i = 0; i < probs.length; ++i){
			probs[i] /= sum;
		}
		double pr = 0.0;
		int res[] = new int[num];
		for(int i = 0; i < num; ++i){
			int j = 0;
			 double p = rn.nextDouble();
			 
			 pr = probs[0];
			 // Inverse-CDF draw: for normalised probs {0.25, 0.75} and p = 0.6, 0.25 < 0.6 moves j
			 // to 1 and pr to 1.0, so 1 is returned.
			 while(pr < p){
				 j += 1;
				 pr += probs[j];
			 }
			 
			 res[i] = j;
			 
		}
		return res;
	}
	

	/**
	 * 
	 * Returns List of all Parameters for this operator
	 */
	public List<ParameterType> getParameterTypes() {
		// Adds this operator's settings with their allowed ranges and defaults, then appends the
		// shared random-seed parameters that doWork reads.
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
				"Number of Iterations for Samplings.", 1, Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTESTS,
				"Number of Iterations for Samplings.", 1, Integer.MAX_VALUE, 20));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS,
				"Number of Topics.", 1, Integer.MAX_VALUE, 5));
		
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
				"Alpha", 0, Double.MAX_VALUE, 0.25));
		
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,
				"Attribute name of text columns of interest.", ""));
		
		
		types.add(new ParameterTypeDouble(PARAMETER_GAMMA,
				"Gamma", 0, Double.MAX_VALUE, 1.0));
		
		types.add(new ParameterTypeBoolean(PARAMETER_SUPER, 
				"Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ", false, false)); 
		
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));

		
		return types;
    }

	public static void main(String args[]) {
	}

}
