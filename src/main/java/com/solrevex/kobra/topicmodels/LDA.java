/*
 * Fits a topic model to a Corpus by variational EM, keeping per-topic log word probabilities in
 * log_prob_w and a single symmetric Dirichlet parameter alpha. The constructor seeds the expected
 * counts with noise and turns them into log_prob_w via ldaMLE(false). runEM then repeats three
 * steps: clear the statistics, run docEstep on every document, and call ldaMLE to renormalise and
 * optionally refit alpha by Newton steps. docEstep calls lda_inference, which fills phi and
 * var_gamma for one document, and then at once reads phi back into the counts. phi is shared and
 * overwritten by each document, so that order matters.
 */
package com.solrevex.kobra.topicmodels;

import java.io.PrintWriter;

public class LDA {
	
	/**
	 * Builds a corpus from two files in the working directory and fits four topics with alpha 0.5.
	 * It then writes the log probabilities to a file named beta.
	 */
	public static void main( String args[] ){  
		Corpus c = new Corpus( "ap.dat", "vocab.txt" );
		LDA lda = new LDA( 4, c, 0.5 );
		lda.runEM();
		lda.storeBeta();
	}
	
	/**
	 * Sufficient statistics for alpha. docEstep adds to them, opt_alpha reads them, and
	 * zeroInitialize resets them before each E-step.
	 */
	int sNumDocs;
	double sAlpha; 
	int numTopics, numTerms;
	Corpus corpus;
	double alpha;
	/**
	 * log_prob_w[k][w] is the log probability of term w under topic k. ldaMLE rewrites it, and it
	 * is read during inference and in the likelihood.
	 */
	double log_prob_w[][];

	/**
	 * var_gamma holds one row per document. phi holds one row per word position and is reused for
	 * every document, so it is only valid for the document last inferred.
	 */
	double var_gamma[][];
	double phi[][];
	/**
	 * Expected term counts per topic. class_total[k] is kept equal to the sum of class_word[k].
	 */
	double class_word[][];
	double class_total[];
	
	public LDA( int nT, Corpus c, double initialAlpha ){
		System.out.println("topics\t\t: " + nT);
		System.out.println("initial alpha\t: " + initialAlpha);

		// STORE CORPUS
		corpus = c;

		// INITIALIZE
		numTopics = nT;
		alpha = initialAlpha;
		{ // Initialize Variational Parameters
			sNumDocs = 0;
			int N = c.getNumDocs();
			var_gamma = new double[N][];
			for( int i = 0; i < N; i++ ){
				var_gamma[i] = new double[numTopics];
			}
			
			// phi is indexed by the position in getWordIdsInDoc. Its row count must therefore
			// cover the longest document.
			int max_length = corpus.maxCorpusLength();
			phi = new double[max_length][];
			for (int i = 0; i < max_length; i++) {
				phi[i] = new double[numTopics];
			}
		}
		{ // allocate sufficient statistics
			numTerms = corpus.getNumTerms();
			log_prob_w = new double[numTopics][];
			for(int i = 0; i < numTopics; i++){
				log_prob_w[i] = new double[numTerms];
				for(int j = 0; j < numTerms; j++){
					log_prob_w[i][j] = 0;
				}
			}
			
			class_total = new double[numTopics];
			
			class_word = new double[numTopics][];
			for(int i = 0; i < numTopics; i++){
				class_total[i] = 0;
				class_word[i] = new double[numTerms];
				for (int j = 0; j < numTerms; j++) {
					// Each entry becomes 1/numTerms plus uniform noise in [0,1), so topics start
					// out different. For example, with 10 terms an entry lies in [0.1, 1.1).
					class_word[i][j] = 1. / numTerms + ldaRand();
					class_total[i] += class_word[i][j];
				}
			}

			// Only builds log_prob_w here. Alpha is left alone because sNumDocs and sAlpha are
			// still zero.
			ldaMLE(false);
		} // allocate sufficient statistics
		
	}
	
	void zeroInitialize(){
		for(int i = 0; i < numTopics; i++){
			class_total[i] = 0;
			class_word[i] = new double[numTerms];
			for (int j = 0; j < numTerms; j++) {
				class_word[i][j] = 0;
			}
		}
		sNumDocs = 0;
		sAlpha = 0;
	}
	
	int EM_MAX_ITER =1000;
	int VAR_MAX_ITER = 20;
	double EM_CONVERGED = 1e-4;
	boolean ESTIMATE_ALPHA = true;
	
	public void runEM(){
		// run expectation maximization
		int 	i = 0;
		double  likelihood, likelihood_old = 0, converged = 1.0;
		
		// i is checked before its increment, so at least three iterations run. Beyond that, the
		// loop continues while the relative change is negative or above EM_CONVERGED.
		while (((converged < 0) || (converged > EM_CONVERGED) || (i <= 2)) && (i <= EM_MAX_ITER)){
			i++;
			System.out.println("**** em iteration " + i + " ****");
			likelihood = 0;
			zeroInitialize();

			// e-step
			for (int d = 0; d < corpus.getNumDocs(); d++) {
				if (d % 1000 == 0)
					System.out.println("document " + d);
				likelihood += docEstep(d);
			} // end for each document

			// m-step
			ldaMLE(ESTIMATE_ALPHA); 

			// On the first pass likelihood_old is 0, so the quotient is infinite or NaN. The i <=
			// 2 clause keeps the loop going regardless.
			converged = (likelihood_old - likelihood) / (likelihood_old);	
			
			// Likelihoods are negative, so a drop gives a negative ratio. For example, old -100
			// and new -110 give (−100+110)/−100 = −0.1. In that case each document gets twice as
			// many variational sweeps from then on.
			if (converged < 0)
				VAR_MAX_ITER=VAR_MAX_ITER * 2;
			likelihood_old = likelihood;

			// output model and likelihood
			System.out.println("Likelihood = " + likelihood + ", delta = " + converged);
		}
	}
	
	/**
	 * Returns the document's likelihood bound and adds the document's expected counts into the
	 * shared statistics. It must read phi before another document overwrites it.
	 */
	double docEstep( int doc){
		int n=0;
		double gamma_sum = 0;
		double  likelihood;

		// posterior inference
		likelihood = lda_inference(doc);

		// update sufficient statistics
		for (int k = 0; k < numTopics; k++){
			gamma_sum += var_gamma[doc][k];
			sAlpha += digamma(var_gamma[doc][k]);
		}

		// Each document contributes the sum over k of digamma(gamma_k), minus K·digamma(sum of
		// gamma). opt_alpha needs this per-document total.
		sAlpha -= numTopics * digamma(gamma_sum);

		// n walks phi in the same order lda_inference filled it. Each term's contribution is
		// weighted by its frequency in the document.
		for(int word : corpus.getWordIdsInDoc(doc)){
			for (int k = 0; k < numTopics; k++){
				class_word[k][word] += corpus.getWordFreqInDoc(doc, word) * phi[n][k];
				class_total[k] += corpus.getWordFreqInDoc(doc, word) * phi[n][k];
			}
			n++; // word index
		}		
		sNumDocs++;

		return(likelihood);
	}
	
	private double NEWTON_THRESH = 1e-5;
	private int MAX_ALPHA_ITER = 1000;

	/**
	 * Runs Newton's method on log a, starting at a = 100. With f' = df, the derivative with
	 * respect to log a is df·a and the second derivative is d2f·a² + df·a. Their ratio gives the
	 * step df/(d2f·a + df). A NaN restarts from a tenfold larger start. The loop stops at |df| ≤
	 * 1e-5 or after 1000 iterations.
	 */
	private double opt_alpha( double ss, int D, int K){
		double a, log_a, init_a = 100;
		double f, df, d2f;
		int iter = 0;

		log_a = Math.log(init_a);
		do{
			iter++;		    
			a = Math.exp(log_a);
			if (Double.isNaN(a)){
				init_a = init_a * 10;
				System.out.println("warning : alpha is nan; new init = " + init_a);
				a = init_a;
				log_a = Math.log(a);
			}
			f  = alhood( a, ss, D, K);
			df = d_alhood(a, ss, D, K);
			d2f = d2_alhood(a, D, K);
			log_a = log_a - df/(d2f * a + df);
			System.out.println("alpha maximization : " + f + "   " + df);
		} while ((Math.abs(df) > NEWTON_THRESH)  && ( iter < MAX_ALPHA_ITER));
		return(Math.exp(log_a));
	}
	
	public void ldaMLE( final boolean estimate_alpha ){
		
		for(int k = 0; k < numTopics; k++){
			for(int w = 0; w < numTerms; w++){
				if (class_word[k][w] > 0){
					// Normalises the counts in log space. For example, count 2 with topic total 8
					// gives log 0.25.
					log_prob_w[k][w] = Math.log(class_word[k][w]) - Math.log(class_total[k]);
				}else{
					// A zero count gets a floor of -100 instead of log(0), which would be negative
					// infinity.
					log_prob_w[k][w] = -100;
				}
			}
		}

		if (estimate_alpha){
			alpha = opt_alpha(sAlpha, sNumDocs, numTopics);

			System.out.println("new alpha = " + alpha);
		}
	}
	
	private double ldaRand() {
		return (Math.random());
	}
	
	/**
	 * Writes one line per topic, with a leading space before each value, to a file named beta.
	 * Exceptions are printed, not rethrown.
	 */
	public void storeBeta(){
		try{
			PrintWriter writer = new PrintWriter("beta", "UTF-8");
			for( int i = 0; i < numTopics; i++ ){
				for( int j = 0; j < numTerms; j++){
					writer.print(" " + log_prob_w[i][j] );
				}
				writer.println();
			}
			writer.close();
		}
		catch(Exception e){
			System.out.println( e );
		}
	}
	
	/**
	 * Computes log(e^a + e^b) by factoring out the larger term, so exp only sees a non-positive
	 * argument. For example, 1000 and 999 give 1000 + log(1 + e^-1) without overflow.
	 */
	double log_sum( double log_a, double log_b ){
		double v;

		if (log_a < log_b){
			v = log_b+Math.log(1 + Math.exp(log_a-log_b));
		}else{
			v = log_a+Math.log(1 + Math.exp(log_b-log_a));
		}

		return(v);
	}
	
	double VAR_CONVERGED = 1e-6;
	
	double lda_inference( int doc ) {
		double converged = 1.;
		double phisum = 0;
		double likelihood = 0, likelihood_old = 0;
		double[] oldphi = new double[numTopics];
		double[] digamma_gam = new double[numTopics];
		int k, n;

		for (k = 0; k < numTopics; k++) {
			// Starts gamma at alpha + getTotal/K and phi at 1/K. For example, alpha 0.5, a total
			// of 20 and 4 topics give 5.5.
			var_gamma[doc][k] = alpha + corpus.getTotal(doc) / ((double) numTopics);
			digamma_gam[k] = digamma(var_gamma[doc][k]);
			for (n = 0; n < corpus.getDocumentLength(doc); n++)
				phi[n][k] = 1.0 / numTopics;
		}

		int var_iter = 0;

		// Sweeps until the relative change of the bound falls to 1e-6 or below. The sweep count is
		// capped by VAR_MAX_ITER, and a value of -1 removes the cap.
		while ((converged > VAR_CONVERGED) && ((var_iter < VAR_MAX_ITER) || (VAR_MAX_ITER == -1))){
			var_iter++;
			n = 0;

			for( int word : corpus.getWordIdsInDoc( doc ) ){
				phisum = 0;
				for (k = 0; k < numTopics; k++){
					oldphi[k] = phi[n][k];
					phi[n][k] = digamma_gam[k] + log_prob_w[k][word];

					if (k > 0)
						phisum = log_sum(phisum, phi[n][k]);
					else
						phisum = phi[n][k]; // note, phi is in log space
				}

				for (k = 0; k < numTopics; k++){
					// Subtracting the log normaliser and exponentiating makes each phi row sum to
					// 1.
					phi[n][k] = Math.exp(phi[n][k] - phisum);
					// Updates gamma incrementally by frequency times the change in phi. The
					// refreshed digamma lets later words in the same sweep see the new value.
					var_gamma[doc][k] = var_gamma[doc][k] + corpus.getWordFreqInDoc( doc, word ) * (phi[n][k] - oldphi[k]);
					digamma_gam[k] = digamma(var_gamma[doc][k]);
				}
				n++;
			}
			likelihood = compute_likelihood( doc );		 
			converged = (likelihood_old - likelihood) / (likelihood_old);
			likelihood_old = likelihood;
		}
		return(likelihood);		
	}
	
	/**
	 * Sums the Dirichlet terms comparing gamma with alpha, plus frequency-weighted word terms. It
	 * uses the phi and var_gamma left by the current inference. Zero phi entries are skipped to
	 * avoid log(0).
	 */
	double compute_likelihood( int doc ){
		double likelihood = 0;
		double digsum = 0;
		double var_gamma_sum = 0;
		double[] dig = new double[numTopics];
		int k, n;

		for (k = 0; k < numTopics; k++) {
			dig[k] = digamma(var_gamma[doc][k]);
			var_gamma_sum += var_gamma[doc][k];
		}
		digsum = digamma(var_gamma_sum);

		likelihood = lgamma(alpha * numTopics)
				- numTopics * lgamma(alpha) - lgamma(var_gamma_sum);

		for (k = 0; k < numTopics; k++){
			likelihood += (alpha - 1) * (dig[k] - digsum)
					+ lgamma(var_gamma[doc][k])
							- (var_gamma[doc][k] - 1) * (dig[k] - digsum);
			n = 0;
			for( int word : corpus.getWordIdsInDoc( doc ) ){
				if (phi[n][k] > 0){
					likelihood += corpus.getWordFreqInDoc( doc, word )
							* (phi[n][k]
									* ((dig[k] - digsum) - Math.log(phi[n][k])
											+ log_prob_w[k][word]));
				}
				n++;
			}
		}
		return(likelihood);		
	}
	
	/**
	 * The alpha objective for D documents and K topics. d_alhood and d2_alhood below are its first
	 * and second derivatives, which opt_alpha uses.
	 */
	private double alhood(double a, double ss, int D, int K) {
		return (D * (lgamma(K * a) - K * lgamma(a)) + (a - 1) * ss);
	}

	private double d_alhood(double a, double ss, int D, int K) {
		return (D * (K * digamma(K * a) - K * digamma(a)) + ss);
	}

	private double d2_alhood(double a, int D, int K) {
		return (D * (K * K * trigamma(K * a) - K * trigamma(a)));
	}
	
	/**
	 * Evaluates a series at x+6, then adds 1/y² for y from x+5 down to x.
	 */
	private double trigamma(double x) {
		double p;
		int i;

		x = x + 6;
		p = 1 / (x * x);
		p = (((((0.075757575757576 * p - 0.033333333333333) * p + 0.0238095238095238) * p - 0.033333333333333) * p + 0.166666666666667)
				* p + 1)
				/ x + 0.5 * p;
		for (i = 0; i < 6; i++) {
			x = x - 1;
			p = 1 / (x * x) + p;
		}
		return (p);
	}
	
	/**
	 * Evaluates a series at x+6, then subtracts 1/(x+5) through 1/x. Because of that last term, x
	 * must be nonzero.
	 */
	private double digamma(double x) {
		double p;
		x = x + 6;
		p = 1 / (x * x);
		p = (((0.004166666666667 * p - 0.003968253986254) * p + 0.008333333333333) * p - 0.083333333333333)
				* p;
		p = p + Math.log(x) - 0.5 / x - 1 / (x - 1) - 1 / (x - 2) - 1
				/ (x - 3) - 1 / (x - 4) - 1 / (x - 5) - 1 / (x - 6);
		return p;
	}
	
	/**
	 * Evaluates a series at x+6 and subtracts log(x+5) through log(x), so x must be positive.
	 */
	private double lgamma(double x) {
		x = x + 6;
		double z = 1 / (x * x);
		z = (((-0.000595238095238 * z + 0.000793650793651) * z - 0.002777777777778)
				* z + 0.083333333333333)
				/ x;
		z = (x - 0.5) * Math.log(x) - x + 0.918938533204673 + z - Math.log(x - 1)
				- Math.log(x - 2) - Math.log(x - 3) - Math.log(x - 4)
				- Math.log(x - 5) - Math.log(x - 6);
		return z;
	}
}
