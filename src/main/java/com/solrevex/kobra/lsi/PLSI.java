/*
 * Reads an example set of documents by words and fills a three-level nested Trove map. For every
 * component k, document i and word j, the map holds the same starting value 1/(documents × words).
 * The component count comes from the c parameter.
 */
package com.solrevex.kobra.lsi;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.List;

/**
 * 
 *  P(w,d) = sum_k P(k) P(w|k) P(d|k)
 * 
 * W \in \R^{documents x vocabulary}
 * P_d \in \R^{documents x k}
 * \sigma \in \R^{k x k}
 * P_w \in \R^{vocabulary x k}
 *
 */
public class PLSI extends Operator {
    private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
    
    int numComponents = 1;
    public static final String PARAMETER_C = "c";

    
	/**
	 * Indexed by component, then document, then word; keys are loop counters, so they run from 0
	 * to count-1 without gaps.
	 */
	TIntObjectHashMap <TIntObjectHashMap<TIntDoubleHashMap>> P_kij;
	TIntObjectHashMap <TIntDoubleHashMap> P_jk;
	TIntObjectHashMap <TIntDoubleHashMap> P_ki;
     
    public PLSI(OperatorDescription description) {
        super(description);
    }
    @Override
    public void doWork() throws OperatorException {        
    	ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
    	
    	int numDocs = exampleSet.size();
    	int numWords = exampleSet.getAttributes().size();


    	// With 0 components the outer map stays empty; memory grows with components × documents ×
    	// words entries.
    	numComponents = Integer.parseInt(getParameter(PARAMETER_C));

    	
    	// (k,i,j) = P(j|k)P(k|i)P(i)
    	P_kij = new TIntObjectHashMap <TIntObjectHashMap<TIntDoubleHashMap>>();
    	for(int k = 0; k < numComponents; k++) {
    		TIntObjectHashMap<TIntDoubleHashMap> tmp = new TIntObjectHashMap<>();
    		P_kij.put(k, tmp);
    		for(int i = 0; i < numDocs; i++) {
    			TIntDoubleHashMap tmp2 = new TIntDoubleHashMap();
    			tmp.put(i, tmp2);
        		for(int j = 0; j < numWords; j++) {
    				// The cast makes the product a double before multiplying, so large counts
    				// cannot overflow int; for example, 4 documents and 25 words give 0.01 per
    				// entry.
    				tmp2.put(j, 1.0/	((double) numDocs*numWords));	// uniform
    			}
    		}
    	}
    	
    }
    
    
    @Override 
    public List<ParameterType> getParameterTypes() {
   	    List<ParameterType> types = super.getParameterTypes();
   	    ParameterType type = new ParameterTypeInt(PARAMETER_C, "The number of components.", 0, Integer.MAX_VALUE,10);
   	    types.add(type);
   	    return types;
   }


}
