/*
 * Builds a linear subspace from samples held as rows of a sparse matrix. computeBasis centers
 * those rows on their mean, runs a singular value decomposition and keeps the leading right
 * singular vectors as the columns of V. getDists2 then measures rows of any matrix with the same
 * column count against V. The call order is setup, exactly numSamples addSample calls,
 * computeBasis, then getDists2. computeBasis releases the sample matrix, so new samples need
 * another setup. fastSVD is a separate randomized approximation built from a sample of rows.
 */
package com.solrevex.kobra.subspace;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;

import gnu.trove.set.hash.TIntHashSet;

import java.util.Random;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.OpenMapRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.linear.SingularValueDecomposition;

public class PrincipleComponentAnalysis2 {
	/**
	 * numWords-by-numComponents; its columns are orthonormal because they are taken from the SVD's
	 * orthogonal V.
	 */
	RealMatrix V;
	private int numComponents;
	OpenMapRealMatrix A;
	private int sampleIndex;
	double [] mean;
	RealVector meanV;

	private double[] dists;

	/**
	 * mean must start at zero, because computeBasis accumulates the column sums into it.
	 */
	public void setup(int numSamples, int sampleSize) {
		mean = new double[sampleSize];
		this.A = new OpenMapRealMatrix(numSamples, sampleSize);
		this.sampleIndex = 0;		
		this.numComponents = -1; // == no components calculated yet
	}
	public void addSample(double [] sampleData) {
		if (this.A.getColumnDimension() != sampleData.length) {
			throw new IllegalArgumentException("Unexpected sample size");
		}
		if (this.sampleIndex >= this.A.getRowDimension()) {
			throw new IllegalArgumentException("Too many samples");
		}
		for (int i = 0; i < sampleData.length; i++) {
			this.A.setEntry(this.sampleIndex, i, sampleData[i]);
		}
		this.sampleIndex++;
	}
	/**
	 * Unlike the array overload, this does no length or count check before writing the row.
	 */
	public void addSample(RealVector sampleData) {
		this.A.setRowVector(this.sampleIndex, sampleData);
		this.sampleIndex++;
	}	
	/**
	 * Values are taken in the example's attribute iteration order.
	 */
	public void addSample(Example sampleData) {
		this.addSample(getAsDoubleArray(sampleData, sampleData.getAttributes()));
	}

	/**
	 * Rejects more components than columns or than samples, and refuses to run until every row set
	 * up in setup has been added.
	 */
	public void computeBasis(int numComponents) {
		if (numComponents > this.A.getColumnDimension()) {
			throw new IllegalArgumentException("More components requested that the data's length.");
		}
		if (this.sampleIndex != this.A.getRowDimension()) {
			throw new IllegalArgumentException("Not all the data has been added");
		}
		if (numComponents > this.sampleIndex) {
			throw new IllegalArgumentException("More data needed to compute the desired number of components");
		}

		this.numComponents = numComponents;


		// mean
		for (int i = 0; i < A.getRowDimension(); i++) {
			for (int j = 0; j < mean.length; j++) {
				mean[j] += A.getEntry(i,j);
			}
		}
		for (int j = 0; j < mean.length; j++) {
			mean[j] /= A.getRowDimension();
		}




		// center the samples
		for (int i = 0; i < A.getRowDimension(); i++) {
			for (int j = 0; j < mean.length; j++) {
				A.setEntry(i,j, A.getEntry(i, j) - mean[j]);
			}
		}

		meanV = new ArrayRealVector(mean);

		long start = System.currentTimeMillis();	


		// keep the first numComponents right singular vectors as columns
		SingularValueDecomposition svd  =  new SingularValueDecomposition(A);
		V = svd.getV();
		// Bounds are inclusive: numComponents=10 keeps columns 0 through 9 and all rows.
		V = V.getSubMatrix(0,V.getRowDimension()-1,  0, numComponents-1);


		start = System.currentTimeMillis();

		// Releases the samples; any addSample after this needs a new setup.
		A = null;

	}

	/**
	 * s must not exceed A's row count, since the loop keeps drawing until it finds an unused
	 * index.
	 */
	public RealMatrix fastSVD(RealMatrix A, int s) {

		Random rn = new Random();
		int m = A.getRowDimension();

		// draw s distinct row indices
		TIntHashSet hs=  new TIntHashSet(); 
		for(int i=0; i<s ; i++) {
			int next =rn.nextInt(A.getRowDimension());  
			while(hs.contains(next)) {
				next =rn.nextInt(A.getRowDimension()); 
			}
			hs.add( next);

		}

		int[] ids = hs.toArray();
		RealMatrix S = new Array2DRowRealMatrix(s, A.getColumnDimension());
		for(int i=0; i<s; i++) {
			// Scaling by sqrt(s/m) keeps S'S on the scale of A'A: with s=10 of m=1000 rows each
			// sampled row is multiplied by 0.1.
			S.setRowVector(i,A.getRowVector(ids[i]).mapMultiply( Math.sqrt((double)s/(double)m)));
		}
		RealMatrix T =   S.multiply(S.transpose()); 

		EigenDecomposition dec = new EigenDecomposition(T);

		// Maps the s-by-s eigenvectors back to column space; H has one column per sampled row,
		// each normalized to unit length below.
		RealMatrix H =S.transpose().multiply(dec.getV()); 
		for(int i=0; i<H.getColumnDimension(); i++) {
			H.setColumnVector(i,H.getColumnVector(i).mapDivideToSelf(H.getColumnVector(i).getNorm())); 
		}
		return H; 


	}

	/**
	 * Rows are multiplied by V as given. With orthonormal columns, |row*V|^2 is the squared length
	 * of the projection. Example: row (3,4) with V = single column (1,0) gives 25-9=16, with no
	 * square root taken.
	 */
	public double[] getDists2(RealMatrix A) {	

		long start = System.currentTimeMillis();

		RealMatrix A_t = A.multiply(V);
		start = System.currentTimeMillis();

		// squared distance of each row to the subspace: |a|^2 - |projection|^2
		dists = new double[A.getRowDimension()];
		for(int i=0; i<A.getRowDimension(); i++) {
			RealVector p =  	A.getRowVector(i);
			double a = A.getRowVector(i).getNorm(); 
			double b = A_t.getRowVector(i).getNorm();
			dists[i]  = a*a-b*b; 
		}
		A_t = null; 
		return dists; 
	}

	/**
	 * One value per attribute, in the attributes' iteration order, matching how
	 * addSample(double[]) fills a row.
	 */
	private double[] getAsDoubleArray(Example example, Attributes attributes) {
		double[] values = new double[attributes.size()];
		int i = 0;
		for (Attribute attribute : attributes) {
			values[i] = example.getValue(attribute);
			i++;
		}
		return values;
	}

}
