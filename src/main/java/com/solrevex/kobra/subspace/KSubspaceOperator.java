package com.solrevex.kobra.subspace;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;
import java.util.Random;

import org.apache.commons.math3.linear.OpenMapRealMatrix;

/**
 * RapidMinerの operator that turns an example set of word counts into a sparse term-document matrix
 * and clusters its rows with KSubspace2.
 */
public class KSubspaceOperator extends Operator {

	static String PARAMETER_NUMITERATIONS = "iterations"; 
	static String PARAMETER_NUMTOPICS = "number_of_topics"; 
	static String PARAMETER_ALPHA = "alpha";
	static String PARAMETER_BETA = "beta";
	static String PARAMETER_GROUP = "group";




	int iters = 2000; 
	int numTopics = 4 ; 
	double alpha  =0.25;
	double beta =0.1;



	private final InputPort input = getInputPorts().createPort("example set input");

	private final InputPort inputGroup = getInputPorts().createPort("example set input group");


	private final OutputPort outputWords = getOutputPorts().createPort("example set words");	
	private final OutputPort outputDocs = getOutputPorts().createPort("example set docs");	
	private final OutputPort outputGroups = getOutputPorts().createPort("example set groups");	


	public KSubspaceOperator(OperatorDescription description) {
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
		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);

		// Reading example 0 fails on an empty example set. The word count is taken from that
		// example's regular attributes.
		Example ex = exampleSet.getExample(0); 

		Attributes attr = ex.getAttributes();
		numWords = attr.size(); 



		OpenMapRealMatrix TD = new OpenMapRealMatrix(exampleSet.size(), numWords);			
		String[] words = new String[numWords];


		// Row i of TD is example i and column j is the j-th regular attribute in iteration order,
		// so words[j] names column j.
		for (int i = 0; i < exampleSet.size(); i++) {
			int docId = i; 
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();
			int nextAtt = 0;                
			int j = 0;
			double s = 0; 
			for (Attribute att : attr) {
				TD.setEntry(i, j, ex.getValue(att)); 

				s+= ex.getValue(att); 
				words[j] = att.getName();


				int wordId = j;							
				j++;

				double frequ = 0; 
				// Each nonzero count adds (int) frequ tokens, so fractional parts are dropped and
				// a count below 1 adds none. For example, a count of 2.7 adds 2 (docId, wordId)
				// pairs.
				if ((frequ = ex.getValue(att)) != 0) {
					for (int k = 0; k < (int) frequ; k++) {
						docToken.add(docId);
						wordToken.add(wordId);
					}
				}
			}
		}

		new Random();


		// The result of training is neither stored nor delivered to any output port.
		KSubspace2 ks = new KSubspace2();
		ks.init(TD, numTopics, iters);
		ks.train();

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The declared default of 2000 iterations and 5 topics replace the field initialisers,
		// because doWork always reads the parameters.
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
