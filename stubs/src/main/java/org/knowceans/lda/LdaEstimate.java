/*
 * Stand-in for knowceans' org.knowceans.lda.LdaEstimate (no registry serves it), in the modified
 * form kobra's LDAVarInfOperator calls: static settings and runEm, which writes each document's
 * variational Dirichlet parameters into the caller's array. The variational EM itself is the
 * project's own com.solrevex.kobra.topicmodels.LDA; its settings and results are package fields of
 * that class, which this stand-in reaches by reflection.
 */
package org.knowceans.lda;

import java.lang.reflect.Field;
import java.util.Random;

import com.solrevex.kobra.topicmodels.LDA;

public class LdaEstimate {

	/** Most EM iterations. */
	public static int EM_MAX_ITER = 1000;

	/** Relative change of the corpus bound below which EM stops. */
	public static float EM_CONVERGED = 1e-4f;

	/** 1: estimate alpha by Newton's method in each M-step. */
	public static int ESTIMATE_ALPHA = 1;

	public static double INITIAL_ALPHA = 1;

	/** Draws the random start of the topics. */
	public static Random rn = new Random();

	/**
	 * Runs variational EM from a random start (the only start kobra asks for) and copies the final
	 * per-document gammas into gammas[doc][topic].
	 */
	public static LdaModel runEm(String start, Corpus corpus, int numTopics, double[][] gammas) throws Exception {
		LDA lda = new LDA(numTopics, corpus, INITIAL_ALPHA);
		field("EM_MAX_ITER").setInt(lda, EM_MAX_ITER);
		field("EM_CONVERGED").setDouble(lda, EM_CONVERGED);
		field("ESTIMATE_ALPHA").setBoolean(lda, ESTIMATE_ALPHA == 1);
		field("VAR_MAX_ITER").setInt(lda, LdaInference.VAR_MAX_ITER);
		field("VAR_CONVERGED").setDouble(lda, LdaInference.VAR_CONVERGED);
		// the random start again, drawn from rn so that a seed repeats the run
		double[][] classWord = (double[][]) field("class_word").get(lda);
		double[] classTotal = (double[]) field("class_total").get(lda);
		for (int k = 0; k < numTopics; k++) {
			classTotal[k] = 0;
			for (int w = 0; w < classWord[k].length; w++) {
				classWord[k][w] = 1. / classWord[k].length + rn.nextDouble();
				classTotal[k] += classWord[k][w];
			}
		}
		lda.ldaMLE(false);
		lda.runEM();
		double[][] varGamma = (double[][]) field("var_gamma").get(lda);
		for (int d = 0; d < gammas.length && d < varGamma.length; d++) {
			System.arraycopy(varGamma[d], 0, gammas[d], 0, numTopics);
		}
		return new LdaModel((double[][]) field("log_prob_w").get(lda));
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field f = LDA.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
