/*
 * Runs an LDA Gibbs sampler whose word term comes from a topic-word matrix Phi_wt that is smoothed
 * over a weighted word graph, given as neighbor lists Phi and weights graphWeights. The 8-argument
 * init sizes the counts, builds b from random parameters and assigns random topics. GibbsSampling
 * then builds a dense word-by-word matrix S from the graph. On every tenth iteration in the middle
 * part of the run, each topic's column of Phi_wt is recomputed from the word-topic counts by a
 * fixed-point iteration with S. Between those passes, each token is sampled from Phi_wt times its
 * document's topic counts, and after burn-in snapshots built from counts and b are summed for the
 * distribution getters.
 */
package com.solrevex.kobra.topicmodels;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

public class SamplersLDAWordRegularize extends SamplersLDAWordFeatures{
	
	

	/**
	 * graphWeights[j].get(k) is the weight of the edge from word j to word Phi[j].get(k), so both
	 * lists for a word must have the same length.
	 */
	TDoubleArrayList[] graphWeights;
    
    
	
	
	/**
	 * This is an overload, not an override of the seeded init. All its draws use unseeded
	 * generators, so parameters, b and the starting topics differ between runs.
	 */
	public void init(int[] docIds, int[] wordIds,int numTopics,int numWords,
			int numDocs,int iter,double beta,double alpha){
		      
        maxIter = iter;BETA = beta;ALPHA = alpha;
        int topic = 0;
        numTokens = wordIds.length;
        this.numTopics = numTopics;
        this.numDocs = numDocs;
        this.numWords = numWords;
        topics = new int[numTokens];
        wordtopiccounts = new int[numWords * numTopics];
        doctopiccounts = new int[numDocs * numTopics];
        topiccounts = new int[numTopics];
        int wordcounts[] = new int[numWords];
        int doccounts[] = new int[numDocs];
        words = wordIds; docs = docIds;

        b = new double[numTopics * numWords];
        paras = new double[numTopics* numWords];
        parameters=new double[numTopics][numWords];
        if(p_v==null){
            p_v = new double[numWords];
            for(int i=0;i<numWords;i++)p_v[i]=BETA;
        }

        for (int i = 0; i < numWords; i++) {
            for (int j = 0; j < numTopics; j++) {
            		b[i*numTopics + j] = BETA;
            		paras[i*numTopics + j]=2.0*Math.random()*LAMBDA - LAMBDA;
                parameters[j][i] = 2.0*Math.random()*LAMBDA - LAMBDA;
                b[i*numTopics + j] = Math.exp(parameters[j][i])*p_v[i];
            }
        }

        /*Randomly assign topics for each token, and generate counts for matrices*/
        for (int i = 0; i < wordIds.length; i++) {
            int wi = words[i];
            int di = docs[i];
            topic = new Random().nextInt(numTopics);
            topics[i] = topic;
            wordtopiccounts[wi * numTopics + topic] += 1;
            doctopiccounts[di * numTopics + topic] += 1;
            topiccounts[topic]++;
        }
		
		
	}
	
	 /**
	  * Returns the array itself, which holds each token's topic from the latest sweep, indexed by
	  * token.
	  */
	 @Override
	    public int[] getTokenToTopic() {
	        return tokenToTopic;
	    }
	 

		public void train(){
			
			
		}
	    
	    /**
	     * Weight of the graph term: each fixed-point step adds a total mass of 2*nu before
	     * normalizing.
	     */
	    public double nu=1.0;
	    /**
	     * The GibbsSampling of this class does not read reg; only the inherited sampler does.
	     */
	    @Override
	    public void setReg(boolean r){
	    		this.reg=r;
	    } 
	  
	    /**
	     * Returns 0 for an empty array.
	     */
	    public double sum(double[] v){
	    		double res=0;
	    		for(int i=0;i<v.length;i++) res+=v[i];
	    		return res;
	    }
	    
	    
	    
	    
	    /**
	     * Number of fixed-point steps per topic in each smoothing pass.
	     */
	    int reg_iter=100;
	    Array2DRowRealMatrix S=new Array2DRowRealMatrix();
	    
	    
	    
	    
	    
	    /**
	     * Phi and graphWeights must hold numWords lists before this runs, because S is built from
	     * them.
	     */
	    @Override
	    public void GibbsSampling() {
	
	        int topic = 0;
	        // Uses the same schedule as the inherited sampler: with maxIter 1000, smoothing runs
	        // at iterations 210, 220, ..., 890.
	        int burnIn = (int)(maxIter*0.9); 
	        WBETA = numWords * BETA;
	        WBETAs=new double[numTopics];
	        // Here WBETAs is read only by the snapshot methods; sampling uses Phi_wt.
	        for(int i=0;i<numTopics;i++){
	        		WBETAs[i]=0;
	        		for(int j=0;j<numWords;j++){
	        			WBETAs[i] += b[ j*numTopics + i];
	        		}
	        }
	        probs = new double[numTopics];
	        tokenToTopic = new int[numTokens];
	        
	        TIntArrayList ll=new TIntArrayList(numTokens);
	        for(int i=0;i<numTokens;i++)ll.add(i);
	        ll.shuffle(new Random(2000));
	        
	        /* some initializations */
	        double[][] R=new double[numTopics][numWords];
	        for(int t=0;t<numTopics;t++){
	        		double N=0;
	        		R[t]=new double[numWords];
	        		for(int i=0;i<numWords;i++){
	        			R[t][i]=(wordtopiccounts[i * numTopics + t]) + 2*nu;	
	        			N+=R[t][i];

	        		}
	        		/* normalize R */
	        		for(int i=0;i<numWords;i++) R[t][i]/=N;
	        }
	        
	        
	        // S is dense, numWords by numWords, so 10,000 words need 10^8 doubles. If a neighbor
	        // is listed twice, its last weight is kept.
	        this.S=new Array2DRowRealMatrix(this.numWords,this.numWords);
	        for(int j=0;j<numWords;j++){
	        		for(int k=0;k<Phi[j].size();k++){
	        			int w=Phi[j].get(k);
	        			double d=graphWeights[j].get(k);
	        			S.setEntry(j,w,d);
	        		}
	        }
	        
	        
	        // N_wt starts as all zeros, so Phi_wt holds BETA in every entry after this block.
	        // Until the first smoothing pass, a topic's weight therefore depends only on (n_dk +
	        // ALPHA).
	        RealMatrix N_wt=new Array2DRowRealMatrix(numWords,numTopics);
	        RealMatrix Phi_wt=new Array2DRowRealMatrix(numWords,numTopics);
	        		for(int i=0;i<numTopics;i++){
	        			Phi_wt.setColumnVector(i,N_wt.getColumnVector(i));
	        			Phi_wt.getColumnVector(i).mapDivideToSelf(Phi_wt.getColumnVector(i).getL1Norm());
	        		}
	        Phi_wt = Phi_wt.scalarAdd(BETA);
	        RealVector psi_val0=new ArrayRealVector(numWords);
	        psi_val0.mapAdd(BETA);
	        
	        boolean conv=false;
	        
	        for(int iter=0; iter<maxIter; iter++){
	        	
	        		if(iter>maxIter/5 && iter%10==0 && iter<burnIn){
	
	        			if(!conv)
	        			{
	        				
	        				// N_wt is word by topic and is rebuilt from the current counts on each
	        				// pass.
	        				N_wt=new Array2DRowRealMatrix(numWords,numTopics);
	        				for(int t=0;t<numTopics;t++){
	        					for(int i=0;i<numWords;i++){
		        					N_wt.setEntry(i,t,wordtopiccounts[i * numTopics + t]);
		            		}
		            }
	        				Phi_wt=new Array2DRowRealMatrix(numWords,numTopics);
					for(int i=0;i<numTopics;i++){
	            			Phi_wt.setColumnVector(i,N_wt.getColumnVector(i));
	            			Phi_wt.setColumnVector(i,Phi_wt.getColumnVector(i).mapDivideToSelf(Phi_wt.getColumnVector(i).getL1Norm()));
	            }
	            Phi_wt = Phi_wt.scalarAdd(BETA);
	            
	        				// Each column t of Phi_wt is replaced by the smoothed, L1-normalized
	        				// result for topic t.
	        				for(int t=0;t<numTopics;t++){
	        					RealMatrix phi_t=new Array2DRowRealMatrix(numWords,1);
	        					phi_t.setColumnVector(0,N_wt.getColumnVector(t));
	        					// Adding 0.001 before normalizing keeps every entry positive and
	        					// the norm nonzero. For example, counts 0, 3, 1 become 0.001,
	        					// 3.001, 1.001 over 4.003.
	        					phi_t.setColumnVector(0, phi_t.getColumnVector(0).mapAddToSelf(0.001));
	        					phi_t.setColumnVector(0, phi_t.getColumnVector(0).mapDivideToSelf(phi_t.getColumnVector(0).getL1Norm()));
	            	
	            	
	        					// Each step sets phi_t to the counts plus 2*nu*(phi_t times
	        					// S*phi_t elementwise)/(phi_t'S phi_t), then renormalizes; the
	        					// added term sums to exactly 2*nu. Example: two words, S with 1
	        					// off the diagonal, phi_t (0.5, 0.5), counts (3, 1), nu 1. Then
	        					// S*phi_t = (0.5, 0.5) and den is 0.5, so the added term is (1,
	        					// 1), giving (4, 2) and then (0.667, 0.333).
	        					for(int iters=0;iters<reg_iter;iters++){
	        						RealMatrix num=S.multiply(phi_t);
	        						RealMatrix den=phi_t.transpose().multiply(num);
	        						// den_d must be nonzero. If S*phi_t is all zeros, as with an
	        						// empty graph, the division gives non-finite entries.
	        						double den_d=den.getEntry(0,0);
	        						phi_t.setColumnVector(0, N_wt.getColumnVector(t).add(phi_t.getColumnVector(0).ebeMultiply(num.getColumnVector(0)).mapMultiplyToSelf(2*nu).mapDivideToSelf(den_d)));
	        						phi_t.setColumnVector(0, phi_t.getColumnVector(0).mapDivideToSelf(phi_t.getColumnVector(0).getL1Norm()));
	        					}
	        					Phi_wt.setColumnVector(t, phi_t.getColumnVector(0));
	        					Phi_wt.setColumnVector(t, Phi_wt.getColumnVector(t).mapDivideToSelf(Phi_wt.getColumnVector(t).getL1Norm()));
	        				}
	            
	        			}
	        			else
	        			{
	        				psi_val0.mapDivide(psi_val0.getL1Norm());
		        	  for(int iters=0;iters<reg_iter;iters++){
		        	  }
	        			}
	        		}
	            
	        		for(int ii=0;ii<numTokens;ii++){
	            	
	                int i= ll.get(ii);
	                int wi = words[i];
	                int di = docs[i];
	                topic = topics[i];
	
	                // The token is removed from its counts first. Here that changes only the
	                // document term, since Phi_wt stays fixed between passes.
	                topiccounts[topic]--;
	                int wioffset = wi * numTopics;
	                int dioffset = di * numTopics;
	                wordtopiccounts[wioffset + topic]--;
	                doctopiccounts[dioffset + topic]--;
	                double totprob = 0;
	
	                for (int j = 0; j < numTopics; j++) {
	                    // The weight of topic j is the word's Phi_wt entry times (doc-topic count
	                    // + ALPHA). Word counts affect sampling only through the next smoothing
	                    // pass.
	                    probs[j] = Phi_wt.getEntry(wi, j)*(doctopiccounts[dioffset + j] + ALPHA);
	                    totprob += probs[j];
	                }
	                // Draws from the cumulative weights, as in the inherited sampler.
	                double r = totprob * rn.nextDouble();
	                double max = probs[0];
	                topic = 0;
	                while (r > max) {
	                    topic++;
	                    max += probs[topic];
	                }
	
	                // Restores the counts under the new topic and records it for getTokenToTopic.
	                topics[i] = topic;
	                wordtopiccounts[wioffset + topic]++;
	                doctopiccounts[dioffset + topic]++;
	                topiccounts[topic]++;
	                tokenToTopic[i] = topic;  
	            }
	
	            //get rid of negatives!
	            for (int i = 0; i < numWords * numTopics; i++) {
	                if (wordtopiccounts[i] < 0) {
	                    wordtopiccounts[i] = 0;
	                }
	
	            }
	
	            for (int i = 0; i < numDocs * numTopics; i++) {
	                if (doctopiccounts[i] < 0) {
	                    doctopiccounts[i] = 0;
	                }
	            }
	            
	            // After burn-in, about half of the sweeps are added as snapshots.
	            if(iter>=burnIn && rn.nextDouble()<0.5)	{
	                updateDistributions();
	            }
	        }
	        
	    }
    
	    
	/**
	 * parameters keeps init's random draws, since this sampler never refits them. The copy keeps
	 * the caller's changes from reaching them.
	 */
	@Override
	public double[][] getBetas(){

		double[][] betas=new double[numTopics][numWords];
		for(int i=0;i<numTopics;i++){
			for(int j=0;j<numWords;j++){
				betas[i][j] = parameters[i][j];
			}
		}
		return betas;
		
	}
	    

    /**
     * Returns the argmax topic per word: the lowest index wins ties, and a word with no counts
     * gets 0.
     */
    @Override
    public int[] assignedTopicsToWords() {
        int [] res = new int[numWords];
        double max = 0.0;
        for (int i = 0; i < numWords; i++) {
            max =  0.0;
            for (int j = 0; j < numTopics; j++ ) {
                if (max < wordtopiccounts[ i * numTopics + j]) {
                    max= wordtopiccounts[i * numTopics + j] ;
                    res [i] = j;
                }
            }

        }

        return res;
    }
    
     /**
      * Returns the largest count over the word's total, or 0 for a word with no counts.
      */
     @Override
    public double[] assignedTopicsToWordsProbs() {
        double [] res = new double[numWords];
        double max = 0.0;
        for (int i = 0; i < numWords; i++) {
            max =  0.0;
            double s=0;
            for (int j = 0; j < numTopics; j++ ) {
                s+=wordtopiccounts[ i * numTopics + j];
                if (max < wordtopiccounts[ i * numTopics + j]) {
                    max= wordtopiccounts[i * numTopics + j] ;
                    res [i] = wordtopiccounts[i * numTopics + j] ;
                }
            }
            if (s > 0) res[i] /= s;

        }

        return res;
    }
    /**
     * Returns the argmax topic per document, with the same tie and zero rules.
     */
    @Override
    public int[] assignedTopicsToDocs() {

        int[] res = new int[numDocs];
        double max = 0.0;
        for (int i = 0; i < numDocs; i++) {
            max =  0.0;
            for (int j = 0; j < numTopics; j++ ) {
                if (max < doctopiccounts[i * numTopics + j]) {
                    max= doctopiccounts[i * numTopics + j] ;
                    res [i] = j;
                }
            }

        }

        return res;
    }


    /**
     * These fields hide the inherited fields of the same names, so the methods below read and
     * write only these copies.
     */
    double[][] phi=null;
    double[][] theta=null;
    int numStats=0;
    /**
     * Increments the snapshot count used as the divisor in the getters, then adds one snapshot to
     * each sum.
     */
    @Override
    public void updateDistributions(){
        this.numStats++;
        updateWordDistribution();
        updateDocumentDistribution();
    }

    /**
     * Snapshots use (n_wk + b)/(n_k + WBETAs), with b and WBETAs fixed from init, not Phi_wt.
     */
    @Override
    public void updateWordDistribution(){
        if(this.theta==null){
            this.theta = new double[this.numTopics][this.numWords];
        }
        
        for(int i=0;i<this.numWords;i++){
    			for(int j=0;j<this.numTopics;j++){
    				theta[j][i]+=(wordtopiccounts[i * this.numTopics + j] + b[i*numTopics+j]) / (
                                topiccounts[j] + WBETAs[j]);
    			}
    		}
    }

    /**
     * Each call adds (n_dk + ALPHA)/(n_d + numTopics*ALPHA) per document and topic.
     */
    @Override
    public void updateDocumentDistribution(){
        if(this.phi==null){
            this.phi = new double[this.numTopics][this.numDocs];
        }
        for(int i=0;i<this.numDocs;i++){
            int docCounts = 0 ;
            for(int j=0;j<this.numTopics;j++){
                docCounts += doctopiccounts[i * this.numTopics + j] ;
            }
            for(int j=0;j<this.numTopics;j++){
                phi[j][i]=phi[j][i]+	(doctopiccounts[i * this.numTopics + j] + this.ALPHA) /
                							(docCounts+ this.numTopics * this.ALPHA);
            }
        }
    }

    /**
     * Returns the snapshot average if any snapshot exists, and otherwise the current counts
     * smoothed by b.
     */
    @Override
    public double[][] wordDistribution(){
        double[][] res = new double[this.numTopics][this.numWords];   
    
        if(this.numStats > 0){
            for(int i=0;i<this.numWords;i++){
                for(int j=0;j<this.numTopics;j++){
                    res[j][i]=this.theta[j][i]/this.numStats;
                }
            }
     
            return res;
        }

        for(int i=0;i<this.numWords;i++){
    			for(int j=0;j<this.numTopics;j++){               
                res[j][i]=(wordtopiccounts[i * this.numTopics + j]+ b[i * this.numTopics + j]) /
                		(topiccounts[j] + WBETAs[j]);
            }
        }
        return res;
    }

    /**
     * Returns the snapshot average if any snapshot exists, and otherwise the current
     * document-topic proportions.
     */
    @Override
    public double[][] documentDistribution(){
        double[][] res = new double[this.numTopics][this.numDocs];
        if(this.numStats>0){
            for(int i=0;i<this.numDocs;i++){
                for(int j=0;j<this.numTopics;j++){
                    res[j][i]=this.phi[j][i]/this.numStats;
                }

            }
            return res;
        }

        for(int i=0;i<this.numDocs;i++){
            int docCounts = 0 ;
            for(int j=0;j<this.numTopics;j++){
                docCounts += doctopiccounts[i * this.numTopics + j] ;
            }

            for(int j=0;j<this.numTopics;j++){
                res[j][i]= (doctopiccounts[i * this.numTopics + j] + this.ALPHA) / (docCounts + this.numTopics * this.ALPHA) ;
            }

        }
        return res;
    }
	
	public static void main(String[] args){
		
	}
	
	
}
