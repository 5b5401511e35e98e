/*
 * Projects two example sets into one shared latent space by a truncated singular value
 * decomposition of their combined data. Source examples fill the first columns of an
 * attributes-by-examples matrix, and target examples fill the columns after them. The SVD's left
 * singular vectors and singular values, cut to the requested count, map every column to
 * numComponents coordinates. The first numCols rows of the result go to the transformed-source
 * port and the remaining rows to the transformed-target port.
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

public class DistributionMatching extends Operator {
    private final InputPort input = getInputPorts().createPort("example set from source distribution");
    private final InputPort input2 = getInputPorts().createPort("example set from target distribution");
    
    private final OutputPort output = getOutputPorts().createPort("transformed source");
    private final OutputPort output2 = getOutputPorts().createPort("transformed target");
    
    /**
     * Reused between runs; each doWork reshapes and zeroes it, then finally transposes it in
     * place.
     */
    private DenseMatrix64F A = new DenseMatrix64F(1,1);
    
    int numComponents = 1;
    
    public static final String PARAMETER_C = "number of latent dimensions";    
    
    public DistributionMatching(OperatorDescription description) {
        super(description);
    }
    @Override
    public void doWork() throws OperatorException {    
    	ExampleSet exampleSet = input.getData(ExampleSet.class);
    	int numCols = exampleSet.size();
    	// The row count comes from the source set's attributes only; target values land in the
    	// same rows by attribute position, so the target needs no more attributes than the source.
    	int numRows = exampleSet.getAttributes().size();
    	ExampleSet exampleSet2 = input2.getData(ExampleSet.class);
    	int numCols2 = exampleSet2.size();
    	int numRows2 = exampleSet2.getAttributes().size();    	

    	//	fill the matrix with the examples of both sets as columns
    	A.reshape(numRows, numCols+numCols2);
    	// Needed because only nonzero values are written below, and reshape may keep old contents.
    	A.zero();
		    	    	
    	for(int i=0; i< exampleSet.size();i++)
		{	 
			Example ex = exampleSet.getExample(i);
			Attributes attr = ex.getAttributes();  
    	 	
	     	int nextAtt = 0;
		     for(Attribute att : attr)
		     {
		    	 if(ex.getValue(att)!=0){
		    		 A.set(nextAtt, i, ex.getValue(att));		    		 
		    	 }

		    	 nextAtt++;
		     }
	    }
    	    	
    	for(int i=0; i< exampleSet2.size();i++)
    	{	 
    		Example ex = exampleSet2.getExample(i);
    		Attributes attr = ex.getAttributes();  
    		 	
    		int nextAtt = 0;
    		
    		for(Attribute att : attr)
    		{
    			 if(ex.getValue(att)!=0){
    				 // Target example i is stored in column numCols+i, right after the source
    				 // columns.
    				 A.set(nextAtt, i+numCols, ex.getValue(att));		    		 
    			 }
    			 nextAtt++;
    		}
    	}
    		        
    	// Requests U but not V, in compact form, so U is numRows by min(numRows, total columns).
    	SingularValueDecomposition<DenseMatrix64F> svd = DecompositionFactory.svd(A.numRows, A.numCols, true, false, true);
        if( !svd.decompose(A) )
            throw new RuntimeException("SVD failed");
        
        DenseMatrix64F W = svd.getW(null);
        DenseMatrix64F U = svd.getU(null, false);

        // Clamped to the number of singular values, min(numRows, numCols), so reading U and W
        // stays in range. A value of 0 gives empty outputs.
        numComponents = Math.min(Integer.parseInt(getParameter(PARAMETER_C)), Math.min(numRows, numCols + numCols2));

        //	sort singular values in descending order
        SingularOps.descendingOrder(U,false,W,null,true);
        // After the descending sort, the first numComponents columns of U and the top-left block
        // of W belong to the largest singular values.
        DenseMatrix64F U_k = new DenseMatrix64F(numRows,numComponents);
    	DenseMatrix64F W_k = new DenseMatrix64F(numComponents,numComponents);
    	
    	for(int i=0;i<numRows;i++){
    		for(int j=0;j<numComponents;j++){   			
    			U_k.set(i, j, U.get(i,j));
    		}
    	} 
    	
    	double[][] singularValues = new double[1][numComponents];
    	
    	for(int i=0;i<numComponents;i++){
    		singularValues[0][i] = W.get(i, i);

    		for(int j=0;j<numComponents;j++){
    			W_k.set(i, j, W.get(i,j));
    		}
    	}
    	
    	U = U_k;
    	W = W_k;
    	
    	DenseMatrix64F A_k2 = new DenseMatrix64F(A.getNumCols(),numComponents);
    	CommonOps.transpose(A);
     	// A is transposed in place, so this computes A^T U_k, one row per example with
     	// numComponents columns.
     	CommonOps.mult(A, U, A_k2);
     	
     	
     	
     	for(int i=0;i<numComponents;i++){
    			// Inverts each nonzero singular value, while zero ones stay zero instead of
    			// causing a division by zero; a singular value of 4 becomes a scale of 0.25.
    			if(W.get(i, i) != 0){
    	    		W.set(i, i,1/W.get(i,i));
    	    	}    	    	
    	}
     	
     	DenseMatrix64F A_k = new DenseMatrix64F(A_k2.getNumRows(),A_k2.getNumCols());
    	
     	// A_k = A^T U_k W_k^-1, which for an exact decomposition equals the first numComponents
     	// right singular vectors, one row per example.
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
        
        results = new double[numCols2][];
        
        for(int i=0; i< exampleSet2.size();i++)
    	{
    		Example ex = exampleSet2.getExample(i);
    		Attributes attr = ex.getAttributes();
    		int nextAtt = 0;
    		double data []= new double[numComponents];
    		for(int j = 0;j<numComponents;j++)
    		{     			
    			
    			// Rows after numCols belong to the target set, in its original example order.
    			data[nextAtt] = A_k.get(i+numCols,j);    			    
    			nextAtt++;
    		}

    		results[i]= data;
    	}

        result = ExampleSetFactory.createExampleSet(results,null);               
        output2.deliver(result);
    }
    @Override
    public List<ParameterType> getParameterTypes() {
   	    List<ParameterType> types = super.getParameterTypes();
   	    // Minimum 0, default 10 latent dimensions.
   	    ParameterType type = new ParameterTypeInt(PARAMETER_C, "The number of components.", 0, Integer.MAX_VALUE,10);
   	    types.add(type);
   	    return types;
   }


}
