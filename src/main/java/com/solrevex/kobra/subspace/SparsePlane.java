package com.solrevex.kobra.subspace;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.FastExample2SparseTransform;
import com.solrevex.operator.UserError;

/**
 * An affine plane defined by a centroid and up to order direction vectors. Distances are squared
 * Euclidean residuals after removing the components along those directions.
 */
public class SparsePlane {

	/*
	 * ******************************************
	 * 				Definitions
	 * ******************************************
	 */
	
	//The direction vectors of the plane.
	private double [][] directions;
	//The central point of the plane
	private double [] centroid;
	private int order = 0;
	
	
	/*
	 * ******************************************
	 * 				New Model
	 * ******************************************
	 */
	
	public void recalculateModel(ExampleSet exampleSet)
	{
		// The centroid is indexed by attribute position, so later examples must have the same
		// attributes in the same order.
		centroid = new double[exampleSet.getAttributes().size()];
		try {
			FastExample2SparseTransform sparse = new FastExample2SparseTransform(exampleSet);
			for(Example e:exampleSet)
			{
				int[] indices = sparse.getNonDefaultAttributeIndices(e);
				double[] values = sparse.getNonDefaultAttributeValues(e);
				for(int i=0;i<indices.length;i++)
					centroid[indices[i]] += values[i];
			}
			for(int i=0;i<centroid.length;i++)
			{
				centroid[i]/=exampleSet.size();
			}
		} catch (UserError e) {
			e.printStackTrace();
		}
		
	}
	
	/*
	 * ******************************************
	 * 				Calculations
	 * ******************************************
	 */

	/**
	 * Calculates the squared distance of the example to the plane.
	 * @param example whose distance is desired
	 * @return the squared distance
	 */
	public double getDistance(Example example) {		
		Attributes attributes = example.getAttributes();
		//The scalar products along the respective directions
		double [] parallelFactors = new double[order];
		double result = 0;
		for(int i=0;i<order;i++)
			parallelFactors[i] = getParallelFactor(i, example);
			
		// For all the attribute
		int i=0;
		for(Attribute a: attributes) {
			double temp = example.getValue(a) - centroid[i];
			for(int j=0; j<order;j++)
				temp -= parallelFactors[j]*directions[j][i];
			result += temp*temp;
			i++;
		}
		return result;		
	}	
		
	public double getDispersion(ExampleSet exampleSet)	{
		double dispersion = 0;
		for(Example e:exampleSet)
			dispersion+=getDistance(e);
		return(dispersion);
	}
	
	private double getParallelFactor(int direction, Example example) {
		Attributes attr = example.getAttributes();
		double result = 0;
		int i=0;
		for(Attribute a:attr) {
			result+=(example.getValue(a)-centroid[i])*directions[direction][i];
			i++;
		}
		return(result);
	}
	
	/**
	 * This is the sparse form: only the listed nonzero ids contribute. It equals the dense form
	 * only if the centroid is zero wherever the example's value is the default.
	 */
	private double getParallelFactor(int direction, double []exampleValues, int[]exampleIds) {
		
		double result = 0;
		for(int i=0; i<exampleValues.length;i++) {
			int id = exampleIds[i];
			result+=(exampleValues[i]-centroid[id])*directions[direction][id];			
		}
		int i=0;
		return(result);
	}
	
	
	/**
	 * Sets the order of the plane in the "grid model". This is the "technical"
	 * order, not necessarily the euclidian order of the plane. It describes the
	 * maximum nuber of vector of <code>directions[]</code> used in the
	 * calculation. In principle, it is the number of directions \alpha_1 to
	 * \alpha_n used in the equation of the plane
	 * @param i order of the plane
	 * @return <code>true</code> if the order of the plane is valid; 
	 * <code>false</code> otherwise
	 */
	public boolean setOrder(int i) {
		// setDirections must come first, or directions.length throws. The order must lie between 1
		// and the number of directions.
		if(i<=0 || i > directions.length) {
			return false;
		}
		else {
			order = i;			
			return true;
		}
	}
	
	public void setDirections(double[][] dirs) {
		directions = dirs;
	}
}
