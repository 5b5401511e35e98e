/*
 * Reads a document-by-word count table and turns each count into repeated (document, word) tokens.
 * It takes a per-word weight p_v from the row sums of an optional word adjacency matrix and runs
 * the SamplersLDAMyWordFeatures Gibbs sampler on those tokens. It then delivers per-document topic
 * probabilities and per-word topic probabilities with betas. When a group input and attribute are
 * given, it also delivers each group's share of documents per dominant topic. Word ids, document
 * ids and adjacency rows are all matched by position, so the inputs must share one ordering.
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
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.List;

public class MyLDAWordFeaturesOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations";
	static String PARAMETER_NUMTOPICS = "number_of_topics";
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_BETA = "beta";
	static String PARAMETER_GROUP = "group";

	/**
	 * doWork overwrites these from the operator parameters before using them.
	 */
	int iters = 2000;
	int numTopics = 4;
	double alpha = 0.25;
	double beta = 0.1;

	private final InputPort input = getInputPorts().createPort(
			"example set input");;
	/**
	 * Optional; its rows are read by position, so row i must describe example i of the main input.
	 */
	private final InputPort inputGroup = getInputPorts().createPort(
			"example set input group");;
	private final InputPort inputWords = getInputPorts().createPort(
			"example set input word adjacency matrix");;
	private final OutputPort outputWords = getOutputPorts().createPort(
			"example set words");;
	private final OutputPort outputDocs = getOutputPorts().createPort(
			"example set docs");;
	private final OutputPort outputGroups = getOutputPorts().createPort(
			"example set groups");;

	public MyLDAWordFeaturesOperator(OperatorDescription description) {
		super(description);
	}

	public void doWork() throws OperatorException {
		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);

		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		beta = getParameterAsDouble(PARAMETER_BETA);

		TIntArrayList wordToken = new TIntArrayList();
		TIntArrayList docToken = new TIntArrayList();
		int numWords = 0;

		// read in training
		ExampleSet exampleSet = input.getData(ExampleSet.class);

		// cycle over all examples
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();

		// get number of words
		numWords = attr.size();
		String[] words = new String[numWords];
		for (int i = 0; i < exampleSet.size(); i++) {
			int docId = i;
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();

			int nextAtt = 0;
			int j = 0;
			for (Attribute att : attr) {
				words[j] = att.getName();
				int wordId = j;
				j++;
				double frequ = 0.0;
				// Counts are truncated to whole tokens. A count of 3 for word 5 in document 0 adds
				// three (0,5) pairs, 2.7 adds two, and anything below 1 adds none.
				if ((frequ = (double) ex.getValue(att)) != 0.0) {
					for (int k = 0; k < (int) frequ; k++) {
						docToken.add(docId);
						wordToken.add(wordId);
					}
				}
			}
		}

		TIntArrayList[] graph = new TIntArrayList[numWords];
		TDoubleArrayList[] graphWeights=new TDoubleArrayList[numWords];
		double[] p_v=new double[numWords];
		// read in adjacency matrix of word similarity
		ExampleSet wordNeigh = inputWords.getDataOrNull(ExampleSet.class);
		
		
		
		double Z=0.0;
		if (wordNeigh!=null){
			// The nonzero entries of row i add to p_v[i] and to the total Z, so row i must belong
			// to word i and there can be no more rows than words.
			for (int i = 0; i < wordNeigh.size(); i++) {
				ex = wordNeigh.getExample(i);
				attr = ex.getAttributes();
				
				int j=0;
				for (Attribute att : attr) {
					double frequ = 0.0;
					if ((frequ = (double) ex.getValue(att)) != 0.0) {
						p_v[i]+=frequ;
						Z+=frequ;
					}
					j++;
				}
			}
		}
		// Turns row sums into a distribution, e.g. row sums 2, 3 and 5 give 0.2, 0.3 and 0.5.
		// With no matrix, or an all-zero one, every word gets the same weight.
		for (int i=0;i<p_v.length;i++){
			p_v[i] = (Z != 0.0) ? p_v[i] / Z : 1.0 / numWords;
		}

		// sample LDA
		SamplersLDAMyWordFeatures sampler = new SamplersLDAMyWordFeatures();
		sampler.Phi=graph;
		sampler.p_v=p_v;
		
		
		// The sampler takes beta before alpha, the reverse of the parameter order above.
		sampler.init(docToken.toArray(), wordToken.toArray(), numTopics,
				numWords, exampleSet.size(), iters, beta, alpha);
		sampler.GibbsSampling();

		// get doc-probs vs. topic memberships
		double[][] probs = sampler.documentDistribution();

		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory
					.createAttribute("Topic_" + i, Ontology.NUMERICAL));
		}

		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,
				'.');
		for (int i = 0; i < exampleSet.size(); i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);

			// Document numbers in the output start at 1.
			row.set(attributeList.get(0), i + 1);

			// The dominant topic needs a strictly larger probability, so ties go to the lower
			// topic: 0.4, 0.4, 0.2 gives topic 0. If every probability is 0, Topic stays -1.
			int top = -1;
			double max = 0.0;
			for (int j = 0; j < numTopics; j++) {
				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(2 + j), probs[j][i]);
			}
			row.set(attributeList.get(1), top);
		}

		ExampleSet set = new SimpleExampleSet(table);
		outputDocs.deliver(set);

		// Both arrays are indexed [topic][word].
		probs = sampler.wordDistribution();
		double[][] betas=sampler.getBetas();
		
		// Column layout: Word, Word_id and Topic, then Topic_j at 3+j and Betas_j at
		// 3+numTopics+j. With 4 topics, Topic_0..3 sit at 3..6 and Betas_0..3 at 7..10.
		attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for (int i = 0; i < numTopics; i++) {
			attributeList.add(AttributeFactory
					.createAttribute("Topic_" + i, Ontology.NUMERICAL));
		}
		for (int i = 0; i < numTopics; i++) {
			attributeList
					.add(AttributeFactory.createAttribute("Betas_" + i, Ontology.NUMERICAL));
		}
		table = new MemoryExampleTable(attributeList);
		factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		for (int i = 0; i < numWords; i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// A string attribute stores the mapped index of the word name, not the text itself.
			row.set(attributeList.get(0), attributeList.get(0).getMapping()
					.mapString(words[i]));
			row.set(attributeList.get(1), i + 1);
			int top = -1;
			double max = 0.0;
			for (int j = 0; j < numTopics; j++) {
				if (probs[j][i] > max) {
					max = probs[j][i];
					top = j;
				}
				row.set(attributeList.get(3 + j), probs[j][i]);
				row.set(attributeList.get(3 + numTopics + j), betas[j][i]);
			}
			row.set(attributeList.get(2), top);
		}

		set = new SimpleExampleSet(table);
		outputWords.deliver(set);

		String gAtt = getParameter(PARAMETER_GROUP);
		ExampleSet exGroup = inputGroup.getDataOrNull(ExampleSet.class);
		// The group table is built only when a group input is connected and has the attribute
		// named by the group parameter. Otherwise nothing is delivered on the groups port.
		if (gAtt != "" && (exGroup != null)
				&& (exGroup.getAttributes().get(gAtt) != null)) {
			Attribute att = exGroup.getAttributes().get(gAtt);

			String[] groups = new String[exampleSet.size()];
			// the dominant topic of each document, indexed by example position i
			int[] assignments = sampler.assignedTopicsToDocs();
			TObjectIntHashMap<String> map = new TObjectIntHashMap<String>();
			TIntObjectHashMap<int[]> map2 = new TIntObjectHashMap<int[]>();
			int nextGroup = 1;
			for (int i = 0; i < exampleSet.size(); i++) {
				// Group rows are read by the main set's positions, so the group set needs at least
				// as many rows.
				ex = exGroup.getExample(i);
				String next = ex.getValueAsString(att);
				if (!map.contains(next)) {
					int[] counts = new int[numTopics];
					counts[assignments[i]] = 1;
					map2.put(nextGroup, counts);
					map.put(next, nextGroup);
					nextGroup++;
				} else {
					int[] counts = map2.get(map.get(next));
					counts[assignments[i]]++;
				}
			}

			attributeList = new ArrayList<Attribute>();
			attributeList.add(AttributeFactory.createAttribute("Group", Ontology.STRING));
			for (int i = 0; i < numTopics; i++) {
				// Topic columns here are numbered from 1, unlike the 0-based Topic_ columns of the
				// other two tables.
				attributeList.add(AttributeFactory.createAttribute("Topic_"
						+ (i + 1), Ontology.NUMERICAL));
			}

			table = new MemoryExampleTable(attributeList);
			factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,
					'.');
			// Rows follow the hash map's key order, not the order in which groups first appeared.
			for (int i = 0; i < map.keys().length; i++) {
				String key = (String) map.keys()[i];
				int[] counts = map2.get(map.get(key));

				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), attributeList.get(0).getMapping()
						.mapString(key));
				// Counts become shares, so [2,0,1,0] gives 0.667, 0, 0.333, 0. The sum is at least
				// 1 because every group has at least one document.
				double sum = 0.0;
				for (int j = 0; j < counts.length; j++)
					sum += counts[j];
				for (int j = 0; j < counts.length; j++) {
					row.set(attributeList.get(j + 1), counts[j] / sum);
				}
			}
			set = new SimpleExampleSet(table);
			outputGroups.deliver(set);
		}

	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
				"Number of Iterations for Gibbs Sampling.", 1,
				Integer.MAX_VALUE, 2000));
		// The default of 5 topics differs from the field's initial 4, but the parameter value
		// always wins in doWork.
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS,
				"Number of Topics.", 1, Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha", 0.0,
				Double.MAX_VALUE, 0.25));
		types.add(new ParameterTypeDouble(PARAMETER_BETA, "Beta", 0.0,
				Double.MAX_VALUE, 0.1));
		types.add(new ParameterTypeString(PARAMETER_GROUP,
				"Attribute name for grouping the word counts."));
		return types;
	}

	public static void main(String[] args) {
	}

}
