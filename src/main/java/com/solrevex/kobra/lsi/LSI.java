/*
 * Computes a truncated singular value decomposition of one example set and delivers two results:
 * the largest singular values as a single-row example set, and each example's coordinates in the
 * reduced space. Examples become matrix columns and attributes become rows. After the singular
 * values are sorted in descending order, U and W are cut to numComponents. Each example's row of
 * A^T U_k W_k^-1 is its new representation.
 */
package com.solrevex.kobra.lsi;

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
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

import org.ejml.data.DenseMatrix64F;
import org.ejml.factory.DecompositionFactory;
import org.ejml.factory.SingularValueDecomposition;
import org.ejml.ops.CommonOps;
import org.ejml.ops.SingularOps;

/**
 * 
 * This operator computes the singular value decomposition of an example set.
 * As no value type is defined all attributes will be used. 
 * 
 *
 */
public class LSI extends Operator {
    private final InputPort input = getInputPorts().createPort("example set");
    private final OutputPort output = getOutputPorts().createPort("example set");
    private final OutputPort output2 = getOutputPorts().createPort("example set 2");
    
    /**
     * Kept as a field across runs; reshape and zero reset it, and the later transpose leaves it
     * turned over until the next run.
     */
    private DenseMatrix64F A = new DenseMatrix64F(1,1);
    
    int numComponents = 1;
    
    public static final String PARAMETER_C = "c";    
    
    public LSI(OperatorDescription description) {
        super(description);
    }


    @Override
    public void doWork() throws OperatorException {    
    	ExampleSet exampleSet = input.getData(ExampleSet.class);
    	int numCols = exampleSet.size();
    	int numRows = exampleSet.getAttributes().size();

    	
    	//	fill the matrix with the examples as columns
    	A.reshape(numRows, numCols);
    	A.zero();
		    	    	
    	for(int i=0; i< exampleSet.size();i++)
			{	 
				Example ex = exampleSet.getExample(i);
				Attributes attr = ex.getAttributes();  
	    	 	
		     	int nextAtt = 0;
			     for(Attribute att : attr)
			     {
			    	 if(ex.getValue(att)!=0){
			    		 // Attributes map to rows by iteration position, so row indices follow the
			    		 // attribute order.
			    		 A.set(nextAtt, i, ex.getValue(att));
			    	 }

			    	 nextAtt++;
			     }
		    }
    	    	
    	//	compute SVD
    	SingularValueDecomposition<DenseMatrix64F> svd = DecompositionFactory.svd(A.numRows, A.numCols, true, false, true);
        // A failed decomposition is raised as an unchecked exception, which ends the operator run.
        if( !svd.decompose(A) )
            throw new RuntimeException("SVD failed");
        
        // getW returns the singular values on a diagonal; in the compact form U has min(numRows,
        // numCols) columns.
        DenseMatrix64F W = svd.getW(null);
        DenseMatrix64F U = svd.getU(null, false);

        // Clamped to min(numRows, numCols) so reading U and W stays in range. A value of
        // 0 yields empty results.
        numComponents = Math.min(Integer.parseInt(getParameter(PARAMETER_C)), Math.min(numRows, numCols));

        //	sort singular values in descending order
        SingularOps.descendingOrder(U,false,W,null,true);
        // Copies the first numComponents columns of U, which after sorting match the largest
        // singular values.
        DenseMatrix64F U_k = new DenseMatrix64F(numRows,numComponents);
    	DenseMatrix64F W_k = new DenseMatrix64F(numComponents,numComponents);
    	
    	for(int i=0;i<numRows;i++){
    		for(int j=0;j<numComponents;j++){
    			
    			U_k.set(i, j, U.get(i,j));
    		}
    	} 
    	
    	// Holds the kept singular values in descending order; for example, values 5, 3, 1 with
    	// numComponents 2 give the row [5, 3].
    	double[][] singularValues = new double[1][numComponents];
    	
    	for(int i=0;i<numComponents;i++){
    		singularValues[0][i] = W.get(i,i);
    		for(int j=0;j<numComponents;j++){
    			W_k.set(i, j, W.get(i,j));
    		}
    	}
    	
    	U = U_k;
    	W = W_k;
        
    	ExampleSet result2 = ExampleSetFactory.createExampleSet(singularValues,null);               
        // Sent on the second port as one example with numComponents attributes.
        output2.deliver(result2);
    	
    	//	create reduced dimensional representation
    	
    	DenseMatrix64F A_k2 = new DenseMatrix64F(A.getNumCols(),numComponents);
    	CommonOps.transpose(A);
     	// A was transposed in place, so A_k2 = A^T U_k has one row per example.
     	CommonOps.mult(A, U, A_k2);
     	
      	
     	for(int i=0;i<numComponents;i++){
    			if(W.get(i, i) != 0){
    	    		// Zero singular values are left at zero so the inversion never divides by
    	    		// zero.
    	    		W.set(i, i,1/W.get(i,i));
    	    	}
    	    	
    	}
     	
     	DenseMatrix64F A_k = new DenseMatrix64F(A_k2.getNumRows(),A_k2.getNumCols());
    	
     	// Scaling by the inverted values gives, for an exact decomposition, the first
     	// numComponents right singular vectors; example i's coordinates are in row i.
     	CommonOps.mult(A_k2, W, A_k);
    	
    	//	open all examples and fill example set        
        double[][] results = new double[numCols][];        
        for(int i=0; i< exampleSet.size();i++)
        	{	 
        		Example ex = exampleSet.getExample(i);
        		Attributes attr = ex.getAttributes();  
	    	 	
        		int nextAtt = 0;
        		double data []= new double[numComponents];
        		for(int j = 0;j<numComponents;j++)
        			{		     			
        				data[nextAtt] = A_k.get(i,j);

        				nextAtt++;
        			}
        		results[i]= data;
        	}
        
       
        ExampleSet result = ExampleSetFactory.createExampleSet(results,null);               
                

        output.deliver(result);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
   	    List<ParameterType> types = super.getParameterTypes();
   	    ParameterType type = new ParameterTypeInt(PARAMETER_C, "The number of components.", 0, Integer.MAX_VALUE,10);
   	    types.add(type);
   	    return types;
   }
}
