/*
 * Reads each example of the input set as one document of word counts, copies the values into a
 * sparse document-by-word matrix and clusters its rows with KSubspace2. The training settings come
 * from the operator parameters. It always delivers two tables. One table has a row per document
 * with its topic and 0/1 memberships. The other has a row per word with its topic shares and the
 * topic holding the largest share. When the second input is connected, it also delivers the share
 * of each group's documents that went to each topic, with a group read from the row at the same
 * position.
 */
package com.solrevex.kobra.subspace;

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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.linear.OpenMapRealMatrix;

/**
 * Operator that turns an example set of word counts into a sparse term-document matrix
 * and clusters its rows with KSubspace2.
 */
public class KSubspaceOperator extends Operator {

	/**
	 * Parameter keys read in doWork and declared in getParameterTypes; the two must match.
	 */
	static String PARAMETER_NUMITERATIONS = "iterations"; 
	static String PARAMETER_NUMTOPICS = "number_of_topics"; 
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_BETA = "beta";
	static String PARAMETER_GROUP = "group";




	/**
	 * Field defaults only; doWork overwrites all four from the parameters before use.
	 */
	int iters = 2000; 
	int numTopics = 4 ; 
	double alpha  =0.25;
	double beta =0.1;



	private final InputPort input = getInputPorts().createPort("example set input");

	/**
	 * Optional input; doWork reads it with getDataOrNull and builds the group table only when it
	 * is present.
	 */
	private final InputPort inputGroup = getInputPorts().createPort("example set input group");


	private final OutputPort outputWords = getOutputPorts().createPort("example set words");	
	private final OutputPort outputDocs = getOutputPorts().createPort("example set docs");	
	private final OutputPort outputGroups = getOutputPorts().createPort("example set groups");	


	public KSubspaceOperator(OperatorDescription description) {
		super(description);

	}

	/**
	 * Needs a non-empty example set, since the attribute count and the matrix width come from its
	 * first example; every example is expected to list the same attributes in the same order.
	 */
	public void doWork() throws OperatorException {
		iters = getParameterAsInt(PARAMETER_NUMITERATIONS); 		
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS); 
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		beta = getParameterAsDouble(PARAMETER_BETA);

		TIntArrayList wordToken = new TIntArrayList();
		TIntArrayList docToken = new TIntArrayList();
		int numWords = 0; 
		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);

		Example ex = exampleSet.getExample(0); 

		Attributes attr = ex.getAttributes();
		numWords = attr.size(); 



		// Sparse storage: only non-zero counts take memory, which suits word-count data where most
		// entries are zero.
		OpenMapRealMatrix TD = new OpenMapRealMatrix(exampleSet.size(), numWords);			
		String[] words = new String[numWords];


		for (int i = 0; i < exampleSet.size(); i++) {
			int docId = i; 
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();
			int nextAtt = 0;                
			int j = 0;
			double s = 0; 
			// j follows the attribute iteration order, so column j, words[j] and the word ids
			// below all refer to the same attribute.
			for (Attribute att : attr) {
				TD.setEntry(i, j, ex.getValue(att)); 

				s+= ex.getValue(att); 
				words[j] = att.getName();


				int wordId = j;							
				j++;

				double frequ = 0; 
				// Expands a count into that many (document, word) token pairs, truncating
				// fractions: a value of 2.7 adds two tokens, and values below 1 add none.
				if ((frequ = ex.getValue(att)) != 0) {
					for (int k = 0; k < (int) frequ; k++) {
						docToken.add(docId);
						wordToken.add(wordId);
					}
				}
			}
		}

		new Random();


		KSubspace2 ks = new KSubspace2();
		// Passes TD by reference; after train, ks.assignments holds the topic of each document
		// row.
		ks.init(TD, numTopics, iters);
		ks.train();

		// documents, words and groups in the tables the topic operators deliver
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		double[][] probs = ks.documentDistribution();
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Doc", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for (int t = 0; t < numTopics; t++)
			attributeList.add(AttributeFactory.createAttribute("Topic_" + t, Ontology.NUMERICAL));
		MemoryExampleTable table = new MemoryExampleTable(attributeList);
		for (int i = 0; i < exampleSet.size(); i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// Document numbers are 1-based here, while row i of the matrix is document i+1.
			row.set(attributeList.get(0), i + 1);
			row.set(attributeList.get(1), ks.assignments[i]);
			for (int t = 0; t < numTopics; t++)
				row.set(attributeList.get(2 + t), probs[t][i]);
		}
		outputDocs.deliver(new SimpleExampleSet(table));

		probs = ks.wordDistribution();
		attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Word_id", Ontology.NUMERICAL));
		attributeList.add(AttributeFactory.createAttribute("Topic", Ontology.NUMERICAL));
		for (int t = 0; t < numTopics; t++)
			attributeList.add(AttributeFactory.createAttribute("Topic_" + t, Ontology.NUMERICAL));
		table = new MemoryExampleTable(attributeList);
		for (int i = 0; i < numWords; i++) {
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			// String attributes store a nominal index, so the word text goes through the
			// attribute's mapping.
			row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(words[i]));
			row.set(attributeList.get(1), i + 1);
			// The word's topic is the one with the largest share; strict > keeps the lower index
			// on ties, and a word with all-zero shares keeps -1. Example: shares (0.5, 0.5) give
			// topic 0.
			int top = -1;
			double max = 0.0;
			for (int t = 0; t < numTopics; t++) {
				if (probs[t][i] > max) {
					max = probs[t][i];
					top = t;
				}
				row.set(attributeList.get(3 + t), probs[t][i]);
			}
			row.set(attributeList.get(2), top);
		}
		outputWords.deliver(new SimpleExampleSet(table));

		// the share of each group's documents assigned to each topic
		ExampleSet exGroup = inputGroup.getDataOrNull(ExampleSet.class);
		if (exGroup != null) {
			Attribute gAtt = exGroup.getAttributes().get(getParameterAsString(PARAMETER_GROUP));
			// Insertion-ordered, so groups appear in the output in the order first met in the
			// documents.
			Map<String, double[]> groups = new LinkedHashMap<String, double[]>();
			// Group rows are matched to documents by position, so the group set needs at least as
			// many rows as the document set, in the same order.
			for (int i = 0; i < exampleSet.size(); i++) {
				String g = exGroup.getExample(i).getValueAsString(gAtt);
				if (!groups.containsKey(g))
					groups.put(g, new double[numTopics]);
				groups.get(g)[ks.assignments[i]]++;
			}
			attributeList = new ArrayList<Attribute>();
			attributeList.add(AttributeFactory.createAttribute("Group", Ontology.STRING));
			for (int t = 0; t < numTopics; t++)
				attributeList.add(AttributeFactory.createAttribute("Topic_" + t, Ontology.NUMERICAL));
			table = new MemoryExampleTable(attributeList);
			for (Map.Entry<String, double[]> g : groups.entrySet()) {
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(g.getKey()));
				double sum = 0;
				// sum is the group's document count and is at least 1, since a group is only
				// created when a document has it. Example: 2 of 3 documents in topic 0 gives
				// 0.667.
				for (double c : g.getValue()) sum += c;
				for (int t = 0; t < numTopics; t++)
					row.set(attributeList.get(1 + t), g.getValue()[t] / sum);
			}
			outputGroups.deliver(new SimpleExampleSet(table));
		}

	}

	/**
	 * Declares the iteration and topic bounds (at least 1) and defaults; the framework checks
	 * values against these before doWork reads them.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS, "Number of Iterations for Gibbs Sampling.", 1, Integer.MAX_VALUE, 2000 ));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS, "Number of Topics.", 1, Integer.MAX_VALUE, 5 ));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA, "Alpha", 0,Double.MAX_VALUE,0.25));
		types.add(new ParameterTypeDouble(PARAMETER_BETA, "Beta", 0,Double.MAX_VALUE,0.1));
		types.add(new ParameterTypeString(PARAMETER_GROUP, "Attribute name for grouping the word counts."));

		return types;
	}


	public static void main(String[] args) {

	}

}
