/*
 * Turns an example set of word counts into an LDA topic model and reports it as up to three
 * example sets. Each example is a document and each attribute a word, and every count is expanded
 * into repeated (document id, word id) token pairs that feed a SamplersLDA Gibbs sampler. The
 * sampler's document and word distributions become the "docs" and "words" outputs. Each row there
 * carries its topic probabilities and the index of its most probable topic. When a group attribute
 * name and the group input are both given, documents are also tallied by assigned topic per group
 * value and delivered as topic shares on the "groups" output.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.types.AlphabetFactory;
import cc.mallet.types.InstanceList;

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
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <p>
 * This operator creates a basic concept LDA model similar to one-mode projection used in
 * collaborative filtering.
 * </p>
 */
public class MalletLDAOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_BETA = "beta";
	static String PARAMETER_GROUP = "group";
	
	/**
	 * Overwritten from the parameters at the start of doWork, so these starting values only hold
	 * before the first run.
	 */
	int iters = 2000;
	int numTopics = 4;
	double alpha = 1/(double)4;
	double beta = 0.1;
	
	private final InputPort input = (InputPort) this.getInputPorts()
			.createPort("example set input");
	
	private final InputPort inputGroup = (InputPort) this.getInputPorts()
			.createPort("example set input group");

	private final OutputPort outputWords = (OutputPort) this.getOutputPorts()
			.createPort("example set words");

	private final OutputPort outputDocs = (OutputPort) this.getOutputPorts()
			.createPort("example set docs");

	private final OutputPort outputGroups = (OutputPort) this.getOutputPorts()
			.createPort("example set groups");

	public MalletLDAOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		iters = this.getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = this.getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha  = this.getParameterAsDouble(PARAMETER_ALPHA);
		beta = this.getParameterAsDouble(PARAMETER_BETA);

		// initialize data structures ...
		TIntArrayList wordToken = new TIntArrayList();
		TIntArrayList docToken = new TIntArrayList();
		int numWords = 0;
		
		// ... by reading the example set
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		// The first example fixes the vocabulary: its attribute count becomes the number of words,
		// so the input must hold at least one example.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		numWords = attr.size();
		
		String[] words = new String[numWords];
		
		InstanceList iList = new InstanceList();
		AlphabetFactory.alphabetOfSize(10);
		Attribute text = attr.getSpecial("text");
		
		for(int i=0;i<exampleSet.size();i++){
			// Document ids are row positions, from 0 to size-1.
			int docId = i; 
			
			ex = exampleSet.getExample(i);
			
			attr = ex.getAttributes();
			if (text != null)
				ex.getValueAsString(text);
			int nextAtt = 0;
			int j=0;
			for(Attribute att : attr){
				// Word ids are attribute positions in iteration order. The name array is rewritten
				// for every document, which keeps ids consistent only while every example has the
				// same attributes in the same order.
				words[j] = att.getName();
				int wordId = j;
				j++;
				
				// get the frequency
				double frequ = 0.0;
				// Counts are truncated toward zero, so 3.7 adds three tokens of that word, and
				// values below 1, including negative ones, add none.
				if((frequ = ex.getValue(att))!= 0) {
					for(int k=0; k<(int)frequ; k++){
						docToken.add(docId);
						wordToken.add(wordId);
					}
				}
			}
		}
		
		
		// The gibbs sampler
		Random rn = new Random();
		SamplersLDA sampler = new SamplersLDA();
		
		// ... and initialization 
	
		sampler.init(docToken.toArray(),wordToken.toArray(), numTopics, numWords,exampleSet.size(), iters, beta, alpha, false, 1992);
		
		// Gibbs Sampling process ...
		sampler.GibbsSampling();
		
		//... and store the results
		double[][] probs = sampler.documentDistribution();
		
		List<Attribute> attributeList = new ArrayList<Attribute>();
		
		// Doc is 1-based, Topic holds the 0-based index of the most probable topic, and Topic_0
		// onwards hold each topic's probability.
		attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i = 0;i<numTopics;i++){
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
		
		for(int i=0;i<exampleSet.size();i++){
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0), i+1);
			// The strict comparison keeps the lowest topic on ties, and top stays -1 if every
			// probability is zero; for probabilities 0.2, 0.5, 0.3 it ends as 1.
			int top = -1;
			double max = 0.0;
			for(int j=0;j<numTopics;j++){
					if(probs[j][i] > max){
						max = probs[j][i];
						top = j;
					}
					row.set(attributeList.get(2+j), probs[j][i]);
			}
			row.set(attributeList.get(1), top);
		}

		ExampleSet set = new SimpleExampleSet(table);
		outputDocs.deliver(set);
		
		// create the example set for the topic / word distribution
		
		probs = sampler.wordDistribution();

		
		attributeList = new ArrayList<Attribute>();
		// One row per vocabulary word, with the same [topic][word] indexing and dominant-topic
		// rule as the document table.
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for(int i = 0;i<numTopics;i++){
			attributeList.add(AttributeFactory.createAttribute("Topic_"+i, Ontology.NUMERICAL));
		}

		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
		for(int i=0;i<numWords;i++){
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			
			// A string attribute stores the word's index in its nominal mapping, not the text
			// itself.
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i+1);
			int top = -1;
			double max = 0.0;
			for(int j=0;j<numTopics;j++){
					if(probs[j][i] > max){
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
		
		// get Group Parameter from user Input
		String gAtt = getParameter(PARAMETER_GROUP);
		// optional example set holding the group attribute
		ExampleSet exGroup = inputGroup.getDataOrNull(ExampleSet.class);

		// check whether group parameter is given and example set exists
		if(gAtt != "" && exGroup != null){
			if(exGroup.getAttributes().get(gAtt) != null){
				Attribute att = exGroup.getAttributes().get(gAtt);
				
				String[] groups = new String[exampleSet.size()];
				// the dominant topic of each document, indexed by example position i
				int[] assignments = sampler.assignedTopicsToDocs();
				TObjectIntHashMap<String> map = new TObjectIntHashMap<String>();
				TIntObjectHashMap<int[]> map2 = new TIntObjectHashMap<int[]>();
				int nextGroup = 1;
				// Group rows are read by the same position as documents, so the group set must be
				// aligned with the word-count set and be at least as long.
				for(int i=0;i<exampleSet.size();i++){
					ex = exGroup.getExample(i);
					String next = ex.getValueAsString(att);
					// The first time a group value appears it gets the next id, counting from 1,
					// and a count vector holding a single one at its document's topic. For
					// example, values A, B, A with topics 2, 0, 2 give A the counts {0,0,2} and B
					// {1,0,0} for three topics.
					if(map.contains(next) == false){
						int[] next2 = new int[numTopics];
						next2[assignments[i]] = 1;
						map2.put(nextGroup, next2);
						map.put(next, nextGroup);
						nextGroup++;
					}else{
						// count the topic for an already known group
						int[] counts = map2.get(map.get(next));
						counts[assignments[i]] = counts[assignments[i]] + 1;
					}
				}

				// create example set for the group and topic distribution
				attributeList = new ArrayList<Attribute>();
				attributeList.add(AttributeFactory.createAttribute("Group", Ontology.STRING));
				for(int i = 0;i<numTopics;i++){
					// These columns are numbered from Topic_1, whereas the document and word
					// tables start at Topic_0.
					attributeList.add(AttributeFactory.createAttribute("Topic_"+(i+1), Ontology.NUMERICAL));
				}
				
				table = new MemoryExampleTable(attributeList);
				factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
				
				// Rows come out in the map's hash order, not in order of first appearance.
				for(int i=0;i<map.keys().length;i++){
					String key = (String) map.keys()[i];
					int[] counts = map2.get(map.get(key));
					DataRow row = factory.create(table.getNumberOfAttributes());
					table.addDataRow(row);
					row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(key));
					// Every group has at least one document, so the sum is at least 1 and each
					// row's shares add up to 1; counts {2,0,1} become 0.667, 0, 0.333.
					double sum = 0.0;
					for(int j=0;j<counts.length;j++)
						sum += (double) counts[j];
					
					for(int j=0;j<counts.length;j++)
						row.set(attributeList.get(j+1), (double)counts[j]/(double)sum);
				
				}

				set = new SimpleExampleSet(table);
				outputGroups.deliver(set);
			}
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Iterations and topics must be at least 1; alpha and beta must be non-negative.
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
				"Number of Iterations for Gibbs Sampling.", 1,
				Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS,
				"Number of Topics.", 1,
				Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
				"Alpha", 0, Double.MAX_VALUE, 0.25));
		
		types.add(new ParameterTypeDouble(PARAMETER_BETA,
				"Beta", 0, Double.MAX_VALUE, 0.1));
		
		types.add(new ParameterTypeString(PARAMETER_GROUP,
				"Attribute name for grouping the word counts."));
		
		return types;
	}
	public static void main(String[] args) {
	}


	
}
