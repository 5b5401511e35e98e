/*
 * Stand-in for knowceans' org.knowceans.lda.LdaInference (no registry serves it): the settings of
 * the per-document variational inference, as kobra's LDAVarInfOperator sets them. LdaEstimate.runEm
 * hands them to the project's own com.solrevex.kobra.topicmodels.LDA.
 */
package org.knowceans.lda;

public class LdaInference {

	/** Most variational iterations per document (-1: no cap). */
	public static int VAR_MAX_ITER = 20;

	/** Relative change of the document bound below which inference stops. */
	public static float VAR_CONVERGED = 1e-6f;
}
