/*
 * Stand-in for knowceans' org.knowceans.lda.LdaModel (no registry serves it): the fitted topics of
 * a variational EM run, as kobra's LDAVarInfOperator reads them.
 */
package org.knowceans.lda;

public class LdaModel {

	private final double[][] logProbW;

	LdaModel(double[][] logProbW) {
		this.logProbW = logProbW;
	}

	/** The topic-word probabilities p(word|topic), [topic][word] (exp of the model's log beta). */
	public double[][] getClassWord() {
		double[][] beta = new double[logProbW.length][];
		for (int k = 0; k < logProbW.length; k++) {
			beta[k] = new double[logProbW[k].length];
			for (int w = 0; w < beta[k].length; w++) {
				beta[k][w] = Math.exp(logProbW[k][w]);
			}
		}
		return beta;
	}
}
