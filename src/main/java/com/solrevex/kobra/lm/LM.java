/*
 * Scores each example of a second example set against word probabilities read from a first one.
 * The first set supplies a "word" and a "p" attribute per row; p values are stored under the
 * word's hash code and summed. For the second set, each attribute whose value is positive and
 * whose name hashes to a stored nonzero p adds p/sum to a score that starts at 1. The output holds
 * exp(score) per example in a column renamed Probability.
 */
package com.solrevex.kobra.lm;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.ExampleSetFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

import gnu.trove.map.hash.TIntDoubleHashMap;

public class LM extends Operator {

	private final InputPort input  = getInputPorts().createPort("example set");
	private final InputPort input2 = getInputPorts().createPort("example set 2");
	private final OutputPort output = getOutputPorts().createPort("example set");
    
	/**
	 * The constructor just needs the descriptor from the parent class.
	 */
	public LM(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		
		ExampleSet exampleSet = input.getData();
		// Keys are String hash codes, so two words with equal hashes share one entry, the later
		// row winning, while both still add to sumTerms.
		TIntDoubleHashMap TermToProb = new TIntDoubleHashMap(exampleSet.size());
		
		double sumTerms = 0 ;
		
		for(int i=0; i< exampleSet.size();i++){
	    	Example ex = exampleSet.getExample(i);		    		    	
	    	String term = ex.getValueAsString(exampleSet.getAttributes().get("word"));
	    	
	    	TermToProb.put(term.hashCode(), ex.getValue(exampleSet.getAttributes().get("p")));
	    	sumTerms = sumTerms + ex.getValue(exampleSet.getAttributes().get("p"));
		}
	     	 
		double Z=0;
		
		for(int i=0; i< exampleSet.size();i++){
	    	Example ex = exampleSet.getExample(i);		    		    	
		   	Z = Z + ex.getValue(exampleSet.getAttributes().get("p"));
		}	     	    	
		
		exampleSet = input2.getData();
		 
		 
		 double [][] data = new double[exampleSet.size()][2];
	     int next = 0;
	     
	     
	     for(int i=0; i< exampleSet.size();i++){
	    	Example ex = exampleSet.getExample(i);
	    	
	    	Attributes attr = ex.getAttributes();  
		 	
	     	 int nextAtt = 0;
	     	 double p = 1;
	     	 int length = 0;
	    	 int denominator = 1;
	     	 
	     	 for(Attribute att : attr){
			     			     	  	 		    	
			     if(ex.getValue(att)>0){
	     		  // Trove returns 0 for absent keys, so unknown words add nothing; only whether
	     		  // the value is positive counts, not its size.
	     		  if(TermToProb.get(att.getName().hashCode())!=0){
	     		    p+= TermToProb.get(att.getName().hashCode())/sumTerms;
	     		  }
	     		  
	     		  System.out.println(i+" "+att.getName()+" "+ex.getValue(att)+ " "+p+" "+TermToProb.get(att.getName().hashCode()));
			      }
	     	  	
	     	 }
	    	 
	    	
	    	 // Example: p values 2 and 6 give sumTerms 8; an example with both words present
	    	 // scores 1+0.25+0.75=2, so the output is e^2≈7.39.
	    	 data[next][0]= Math.exp(p) ;
	    	 data[next][1] = 0;
	    	 next++;
	     }
	     
	     ExampleSet result = ExampleSetFactory.createExampleSet(data,1);
	     result.getAttributes().get("att1").setName("Probability");
	     output.deliver(result);

	}
}
