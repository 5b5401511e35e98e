/*
 * Clusters the rows of a dense document-by-word array into numTopics groups by alternating two
 * steps: fit a dim-direction subspace to each group's rows, then move every row to the group whose
 * subspace gives it the smallest distance. init must run before train. It keeps the array, sizes
 * the per-topic state and gives every row a random topic. train first centers the whole array on
 * its column means. Then, for maxIter rounds, it fits a PrincipleComponentAnalysis per topic,
 * copies that fit's per-row distances into dists, and rebuilds the membership structures from
 * those distances.
 */
package com.solrevex.kobra.subspace;

import gnu.trove.TIntArrayList;

import java.util.Arrays;
import java.util.Random;

public class KSubspace {

	
	/**
	 * Number of basis directions fitted per topic; train fits a topic only when at least this many
	 * documents are assigned to it.
	 */
	int dim=10;
	
	
	int numTopics  = 4;  
	int maxIter = 4;
	
	int numWords;
	int numDocs;
	PrincipleComponentAnalysis[] PCAs;
	
	/**
	 * The caller's array, held by reference; train subtracts the column means from it in place, so
	 * the caller sees the centered values afterwards.
	 */
	double[][] matrix; 
	double[][][] bases; 
	double[][] dists; 
	double[][] means;

	
	/**
	 * Kept in step with assignedExamples and numExamplesPerTopic: after init and after each round,
	 * row i is in assignedExamples[assignments[i]], and each count equals its list's size.
	 */
	int[] assignments;
	
	TIntArrayList [] assignedExamples;
	int[] numExamplesPerTopic; 
	
	double BETA = 0.1; 
	double ALPHA = 0.25;

	double WBETA; 

	double [] probs;

	
	
	/**
	 * Needs orthonormal basis rows for the subtraction to leave the residual length. The clamp at
	 * zero absorbs rounding. Example: v=(3,4), mean=(0,0), basis {(1,0)}: dist=25-9=16, result 4.
	 */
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
	
	/**
	 * Gives the same distances as the single-vector version for every row of ma, but through the
	 * projection matrix P=B'B; ma and basis must each have at least one row.
	 */
	public  double [] distToSpace(double[][] basis, double [] mean, double [][] ma){
		double[][] data = new double[ma.length][ma[0].length];
		for(int i=0; i<data.length; i++){
			for(int j=0; j<data[i].length; j++){
			data[i][j] = ma[i][j] - mean[j];
			}
		}

		
		double[] dists = new double[data.length];
		// Builds each entry P[i][j] on the fly as the sum over basis rows of
		// basis[k][i]*basis[k][j], so the cost grows with the square of the vector length times
		// (basis rows + data rows).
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
		// Turns the accumulated squared residuals into plain Euclidean distances, clamping
		// rounding negatives to zero first.
		for(int k=0; k<data.length; k++) {
			dists[k] = Math.sqrt(Math.max(0, dists[k]));
		}		
		
		return dists;
		
		
	}

	/**
	 * termdocMatrix must have at least one row, and numTopics must be positive, because
	 * Random.nextInt throws on a zero bound; iter becomes the number of rounds train runs.
	 */
	public void init(double[][] termdocMatrix, int numTopics, int iter) {
		maxIter  = iter;
		int topic = 0;
		this.numTopics = numTopics;
		numDocs = termdocMatrix.length;
		numWords = termdocMatrix[0].length;
		matrix = termdocMatrix;
		assignments = new int[numDocs];
		assignedExamples = new TIntArrayList[numTopics];
		
		bases = new double[numTopics][][]; 
		means = new double[numTopics][]; 	
		dists = new double[numTopics][numDocs];
		for(int t=0; t<numTopics; t++){
			bases[t] = new double[dim][]; 
			assignedExamples[t] = new TIntArrayList();
			// A topic that is never fitted keeps Double.MAX_VALUE, so it loses to any fitted
			// topic; if no topic is fitted, every row goes to topic 0 through the strict
			// comparison in train.
			Arrays.fill(dists[t], Double.MAX_VALUE);
		}
		
		numExamplesPerTopic = new int[numTopics];
		
		
		// Unseeded, so the starting assignment and the final clusters can differ from run to run.
		Random rn = new Random();
		
		for (int i = 0; i < termdocMatrix.length; i++) {
			double s = 0; 
			for (int j = 0; j < numWords; j++) {
				s+= matrix[i][j]; 
			}

			// random initial topic assignment
			int nAssign =  rn.nextInt(numTopics);
			
			assignments[i] = nAssign;
			assignedExamples[nAssign].add(i);
			numExamplesPerTopic[nAssign]++;		
		}

	}

	public void train() {
		
		//zeroMean
		double [] mean = new double[numWords];
		// Column means over all documents; after the subtraction below every column of matrix sums
		// to about zero.
		for(int i=0; i<numDocs; i++){
			for(int j=0;j<mean.length; j++){
				mean[j]+= matrix[i][j];
			}
		}
		for(int j=0;j<mean.length; j++){
			mean[j]/=numDocs;
		}
		
		for(int i=0; i<numDocs; i++){
			for(int j=0;j<mean.length; j++){
				matrix[i][j] = matrix[i][j] - mean[j];
			}
		}
		
		

		
		for (int iter = 0; iter < maxIter; iter++) {
			double sumDists=0; 
			PrincipleComponentAnalysis PCA = new PrincipleComponentAnalysis();
			for(int t=0; t<numTopics; t++){  
				System.out.println(numExamplesPerTopic[t]);
				// A topic with fewer than dim documents gets no new basis. Its entry in dists
				// keeps the previous round's values, or stays at Double.MAX_VALUE if it was never
				// fitted; its members are still cleared.
				if(numExamplesPerTopic[t] >= dim){
					
					
					 PCA = new PrincipleComponentAnalysis();
					 PCA.setup(numExamplesPerTopic[t], numWords); 
					
					for(int i=0; i<numExamplesPerTopic[t]; i++){
						double[] v = matrix[assignedExamples[t].get(i)]; 

						double s = 0; 
						for (int j = 0; j < v.length; j++) {
							s+= v[j]; 
						}
						PCA.addSample(matrix[assignedExamples[t].get(i)]);
					}
					
			
					
					PCA.computeBasis2(dim); 

					for(int i=0; i<dim; i++){

					}

					// The reassignment loop reads dists[t][i] for every document, so the returned
					// array must have at least numDocs entries.
					dists[t] = PCA.getDists2(matrix);
					
				}
				// Membership of every topic is cleared after fitting, so that the reassignment
				// loop below rebuilds it from scratch.
				assignedExamples[t].clear();
				numExamplesPerTopic[t] = 0; 
				
			}
			
			// reassign each document to the topic with the nearest subspace
			for (int i = 0; i < numDocs; i++) {
				// Strict less-than keeps the first minimum, so ties go to the lowest topic index.
				// Example: distances (2.0, 2.0, 3.1) give topic 0.
				double min = Double.POSITIVE_INFINITY;
				int nAssign = -1;
				for (int t = 0; t < this.numTopics; t++) {					
					double dist = dists[t][i];
					if (dist < min) {
						min = dist;
						nAssign = t;
					}
				}

				
				// Sum of each document's smallest distance, printed after every round as a measure
				// of how well the subspaces fit.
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

	
	public double[][] wordDistribution() {
		double[][] res = new double[this.numTopics][numWords];				

		for (int t = 0; t < this.numTopics; t++) {
			for (int i = 0; i < numWords; i++) {
					double[] d = new double[numWords];
					d[i] = 1;
			}
		}
		return res;		
	}

	public double[][] documentDistribution() {
		double[][] res = new double[this.numTopics][numDocs];		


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
