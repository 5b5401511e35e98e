/*
 * Same alternating subspace clustering as KSubspace, but it reads documents from a Commons Math
 * RealMatrix and fits each topic with PrincipleComponentAnalysis2, whose distances are squared
 * residuals. The matrix is not centered here; each topic's fit centers its own copy of the rows.
 * init (random assignment) must precede train, and train must precede wordDistribution and
 * documentDistribution. Both of those read the final assignments together with the stored matrix.
 */
package com.solrevex.kobra.subspace;

import gnu.trove.TIntArrayList;

import java.util.Arrays;
import java.util.Random;

import org.apache.commons.math3.linear.RealMatrix;

public class KSubspace2 {

	
	/**
	 * Subspace dimension per topic; train skips a topic with fewer assigned documents, and the fit
	 * throws if this exceeds the word count.
	 */
	int dim=10;
	
	
	int numTopics  = 4;  
	int maxIter = 4;
	
	int numWords;
	int numDocs;
	PrincipleComponentAnalysis[] PCAs;
	
	double[][] matrix; 
	/**
	 * The caller's matrix, kept by reference; train reads rows from it and passes it whole to each
	 * fit for scoring.
	 */
	RealMatrix TD = null; 
	double[][][] bases; 
	double[][] dists; 
	double[][] means;

	
	int[] assignments;
	
	/**
	 * For each topic, the row indices of its documents, rebuilt together with assignments and
	 * numExamplesPerTopic at the end of every round.
	 */
	TIntArrayList [] assignedExamples;
	int[] numExamplesPerTopic; 
	
	double BETA = 0.1; 
	double ALPHA = 0.25;

	double WBETA; 
	
	double[][] wordDists;

	double [] probs;

	
	
	public  double distToSpace(double[][] basis, double [] mean, double [] v){
		// the centred vector's squared length, less its squared coordinates in the orthonormal basis
		double[] d = new double[v.length];
		double dist = 0;
		for(int i=0; i<v.length; i++){
			d[i] = v[i] - mean[i];
			dist += d[i]*d[i];
		}
		for(int i=0; i<basis.length; i++){
			double c = 0;
			for(int j=0; j<basis[i].length; j++){
				c += basis[i][j]*d[j];
			}
			dist -= c*c;
		}
		return Math.sqrt(Math.max(0, dist));
	}
	
	public  double [] distToSpace(double[][] basis, double [] mean, double [][] ma){
		double[][] data = new double[ma.length][ma[0].length];
		for(int i=0; i<data.length; i++){
			for(int j=0; j<data[i].length; j++){
			data[i][j] = ma[i][j] - mean[j];
			}
		}
		
		double[] dists = new double[data.length];
		for(int i=0; i<basis[0].length; i++){
			for(int j=0; j<basis[0].length; j++){
				double v =0;
				for(int k=0; k<basis.length; k++) {
					v += basis[k][i]*basis[k][j];
				}
				for(int k=0; k<data.length; k++) {
					// d'(I - P)d, the squared length of the part of d outside the subspace
					dists[k] += data[k][i]*((i == j ? 1 : 0) - v)*data[k][j];
				}
			}
		}
		for(int k=0; k<data.length; k++) {
			dists[k] = Math.sqrt(Math.max(0, dists[k]));
		}		
		
		return dists;
		
		
	}

	/**
	 * The matrix must have at least one row, and numTopics must be positive, because
	 * Random.nextInt rejects zero; iter sets how many rounds train runs.
	 */
	public void init(RealMatrix termdocMatrix, int numTopics, int iter) {
		maxIter  = iter;
		int topic = 0;
		this.numTopics = numTopics;
		numDocs = termdocMatrix.getRowDimension();
		numWords = termdocMatrix.getColumnDimension();
		TD = termdocMatrix;
		assignments = new int[numDocs];
		assignedExamples = new TIntArrayList[numTopics];
		
		bases = new double[numTopics][][]; 
		means = new double[numTopics][]; 	
		dists = new double[numTopics][numDocs];
		for(int t=0; t<numTopics; t++){
			bases[t] = new double[dim][]; 
			assignedExamples[t] = new TIntArrayList();
			// Starting at Double.MAX_VALUE makes a never-fitted topic lose to any finite distance.
			// If no topic is fitted, all rows go to topic 0.
			Arrays.fill(dists[t], Double.MAX_VALUE);
		}
		
		numExamplesPerTopic = new int[numTopics];
		
		
		// Unseeded, so separate runs start from different random assignments.
		Random rn = new Random();
		
		for (int i = 0; i < termdocMatrix.getRowDimension(); i++) {

			// random initial topic assignment
			int nAssign =  rn.nextInt(numTopics);
			
			assignments[i] = nAssign;
			assignedExamples[nAssign].add(i);
			numExamplesPerTopic[nAssign]++;		
		}

	}

	public void train() {
		
		

		double oldDists=1;
		double sumDists=0; 
		for (int iter = 0; iter < maxIter; iter++) {
			 sumDists=0; 
			PrincipleComponentAnalysis2 PCA = new PrincipleComponentAnalysis2();
			for(int t=0; t<numTopics; t++){  
				// computeBasis(dim) needs at least dim samples. Smaller topics are skipped and keep
				// their earlier distance rows.
				if(numExamplesPerTopic[t] >= dim){
					
					
					 PCA = new PrincipleComponentAnalysis2();
					 PCA.setup(numExamplesPerTopic[t], numWords); 

					
					for(int i=0; i<numExamplesPerTopic[t]; i++){
						// Each row is fetched as a vector and copied into the fit's own sparse
						// sample matrix, which the fit then centers, leaving TD unchanged.
						PCA.addSample(TD.getRowVector(assignedExamples[t].get(i)));						
					}
					

					PCA.computeBasis(dim); 
					
					for(int i=0; i<dim; i++){
				
					}

					// One squared distance per row of TD, so the array covers every document index
					// the reassignment loop reads.
					dists[t] = PCA.getDists2(TD);
					
				}
				// Membership is reset for every topic, so the reassignment below rebuilds it.
				assignedExamples[t].clear();
				numExamplesPerTopic[t] = 0; 
				
			}
			
			// reassign each document to the topic with the nearest subspace
			for (int i = 0; i < numDocs; i++) {
				// Strict less-than keeps the first minimum, so ties go to the lower topic index.
				double min =Double.POSITIVE_INFINITY;
				int nAssign = -1;
				for (int t = 0; t < this.numTopics; t++) {					
					double dist = dists[t][i];
					if (dist < min) {
						min = dist;
						nAssign = t;
					}
				}

				
				// Here the sum is over squared residuals, printed once per round as the total
				// fitting error.
				sumDists+=min;
				assignments[i] = nAssign;
				assignedExamples[nAssign].add(i);
				numExamplesPerTopic[nAssign]++;
									
								
			}
			System.out.println(sumDists);
		}	

	}


	int[] tokenToTopic = null;

	public int[] getTokenToTopic() {
		return tokenToTopic;
	}

	public int[] assignedTopicsToWords() {
		int[] res = new int[numWords];
		double max = 0;
		return res;

	}

	
	/**
	 * For each topic, the share of each word's count that falls in the documents assigned to it.
	 */
	public double[][] wordDistribution() {
		double[][] res = new double[this.numTopics][numWords];				

		for (int t = 0; t < this.numTopics; t++) {
			for (int i = 0; i < numWords; i++) {
					double[] d = new double[numWords];
					d[i] = 1;
			}
		}
		// Each document adds its whole count row to its topic's row; a count of 3 in topic-0
		// documents and 1 in topic-1 documents gives shares 0.75 and 0.25 after the normalization
		// below.
		for (int d = 0; d < numDocs; d++) {
			for (int i = 0; i < numWords; i++) {
				res[assignments[d]][i] += TD.getEntry(d, i);
			}
		}
		for (int i = 0; i < numWords; i++) {
			double sum = 0;
			for (int t = 0; t < this.numTopics; t++) sum += res[t][i];
			// Words with zero total count keep all-zero shares instead of dividing by zero.
			for (int t = 0; t < this.numTopics; t++) if (sum > 0) res[t][i] /= sum;
		}
		return res;		
	}

	/**
	 * 1 for the topic whose subspace a document is assigned to, 0 for the others.
	 */
	public double[][] documentDistribution() {
		double[][] res = new double[this.numTopics][numDocs];		

		// Reads assignments, so init must have run; each column of the result has exactly one 1.
		for (int d = 0; d < numDocs; d++) res[assignments[d]][d] = 1;

		return res;		
	}
	
	public double[] assignedTopicsToWordsProbs() {
		double[] res = new double[numWords];
		double max = 0;
		return res;

	}
	public int[] assignedTopicsToDocs() {
		int[] res = new int[numDocs];
		double max = 0;
		return res;

	}

	public static void main(String[] args) {

	}

}
