package com.solrevex.kobra.subspace;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;

/**
 * The principal subspace of PrincipleComponentAnalysis2 under the member names KSubspace calls.
 */
public class PrincipleComponentAnalysis extends PrincipleComponentAnalysis2 {

	public void computeBasis2(int numComponents) {
		computeBasis(numComponents);
	}

	public double[] getDists2(double[][] matrix) {
		// Wraps the array without copying it (commons-math), so later changes to matrix show
		// through.
		return getDists2(new Array2DRowRealMatrix(matrix, false));
	}
}
