/*
 * Runs a collapsed Gibbs sampler for LDA in which the word prior is a separate value b for every
 * word and topic, equal to exp(parameter) times the word's base weight p_v. init must run first:
 * it sizes the count arrays, draws small random parameters, builds b from them and gives every
 * token a random topic. GibbsSampling then sweeps the tokens. On every tenth iteration in the
 * middle part of the run, it hands the counts to an L-BFGS optimizer whose output rebuilds
 * parameters, b and the per-topic sums WBETAs. After burn-in it adds snapshots to running sums,
 * which wordDistribution and documentDistribution then average.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.LimitedMemoryBFGS;
import cc.mallet.optimize.OptimizationException;
import cc.mallet.optimize.Optimizer;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;

import gnu.trove.list.array.TIntArrayList;

import java.util.Random;

public class SamplersLDAWordFeatures extends SamplersLDA{
	
	/**
	 * When true, GibbsSampling fits the parameters with the orthant-wise L-BFGS optimizer and
	 * GAMMA instead of plain L-BFGS.
	 */
	boolean reg=false;
    /**
     * Passed unchanged to each optimizer problem.
     */
    TIntArrayList[] Phi;

    /**
     * init fills it with BETA for every word only while it is still null, so a prior set before
     * init is kept.
     */
    public double[] p_v;	// the prior distribution over words

    double[] y_v;
    double[] y_kv;
	
    /**
     * Half-width of the range for the initial random parameters; it is also the lambda and sigma
     * handed to the optimizer.
     */
    public double LAMBDA = 0.1;
    /**
     * Passed to the orthant-wise optimizer, so it is read only when reg is true.
     */
    public double GAMMA = 1.0;

    /**
     * Token i is the pair (docIds[i], wordIds[i]), so both arrays must have the same length, with
     * entries in [0, numDocs) and [0, numWords). With locSeed the draws repeat for the same seed;
     * otherwise the generator is unseeded.
     */
    @Override
    public void init(int[] docIds, int[] wordIds, int numTopics, int numWords,
            int numDocs, int iter, double beta, double alpha, boolean locSeed, int seed) {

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
        words = wordIds; docs = docIds;

        // b keeps the word-major layout word*numTopics+topic everywhere in this class.
        b = new double[numTopics* numWords];
        paras = new double[numTopics* numWords];
        parameters=new double[numTopics][numWords];
        if(p_v==null){
            p_v = new double[numWords];
            for(int i=0;i<numWords;i++)p_v[i]=BETA;
        }
        if(locSeed){
            this.seed = seed;
            rn = new Random(seed);
        }else{
            rn = new Random();
        }

        for (int i = 0; i < numWords; i++) {
            for (int j = 0; j < numTopics; j++) {

                // paras and parameters are filled with independent draws in [-LAMBDA, LAMBDA).
                // paras is indexed here word-major (i*numTopics+j); it is replaced, topic-major,
                // by the first optimization, and getBetas reads parameters.
                paras[i*numTopics + j]=2.0*rn.nextDouble()*LAMBDA - LAMBDA;
                parameters[j][i] = 2.0*rn.nextDouble()*LAMBDA - LAMBDA;
                // Example: parameter 0.05 and p_v 0.01 give b = exp(0.05)*0.01 ≈ 0.01051, so with
                // LAMBDA 0.1 every initial b lies within a factor exp(0.1) of p_v.
                b[i*numTopics + j] = Math.exp(parameters[j][i])*p_v[i];
            }
        }

        /*Randomly assign topics for each token, and generate counts for matrices*/
        for (int i = 0; i < wordIds.length; i++) {
            int wi = words[i];
            int di = docs[i];
            // Topics are drawn uniformly, and the three count arrays are raised together, so
            // topiccounts[k] equals the topic-k column sum of both wordtopiccounts and
            // doctopiccounts.
            topic = rn.nextInt(numTopics);
            topics[i] = topic;
            wordtopiccounts[wi * numTopics + topic] += 1;
            doctopiccounts[di * numTopics + topic] += 1;
            topiccounts[topic]++;
        }
        
    }
    /**
     * Per word and topic, this prior is added to the word-topic count in the sampling weight; it
     * is replaced after each optimization pass.
     */
    double[] b=null;
    /**
     * WBETAs[k] is the sum of b over all words for topic k, which makes (n_wk + b_wk)/(n_k +
     * WBETAs[k]) sum to 1 over words.
     */
    double[] WBETAs=null;

    double[] tmp_b=null;
    //   inference parameters
    double[] paras=null;
    /**
     * Topic-major, parameters[topic][word]; b is built from it.
     */
    double[][] parameters=null;
    
    public void setReg(boolean r){this.reg=r;} 

    
    
    
    @Override
    public void GibbsSampling() {

        int topic = 0;
        // The last tenth of the iterations is where snapshots are collected. With maxIter 1000,
        // burnIn is 900 and optimization runs at iterations 210, 220, ..., 890.
        int burnIn = (int)(maxIter*0.9); 
        WBETA = numWords * BETA;
        WBETAs=new double[numTopics];
        // WBETAs must match b before the first sweep, because the sampling denominator reads it.
        for(int i=0;i<numTopics;i++){
        		WBETAs[i]=0;
        		for(int j=0;j<numWords;j++){
        				WBETAs[i] += b[j*numTopics+i];
        		}
        }
        probs = new double[numTopics];
        tokenToTopic = new int[numTokens];
        
        
        
        // The order is shuffled once with a fixed seed, so it is the same in every iteration and
        // every run, independent of rn.
        TIntArrayList ll=new TIntArrayList(numTokens);
        for(int i=0;i<numTokens;i++)ll.add(i);
        ll.shuffle(new Random(2000));
        

        for(int iter=0; iter<maxIter; iter++){



            if(iter>maxIter/5 && iter%10==0 && iter<burnIn){
                /* do parameter optimization */
                MyWordFeatOptimizable optimizable = new MyWordFeatOptimizable(numTopics,numWords,rn);
                if(reg){
                }
                    optimizable.Phi = Phi;
                    if(p_v!=null)optimizable.p_v=p_v;
                    optimizable.n_kv=wordtopiccounts;
                    optimizable.n_k=topiccounts;
                    optimizable.lambda = LAMBDA;
                    optimizable.sigma = LAMBDA;

                    optimizable.parameters=parameters;


                Optimizer optimizer = null;
                if(!reg)optimizer = new LimitedMemoryBFGS(optimizable);
                else optimizer = new MyOrthantWiseLimitedMemoryBFGS(optimizable,GAMMA);

                boolean converged = false;
                // optimize is called twice. A thrown OptimizationException is only printed and
                // sampling goes on, so converged keeps the value from the last call that returned.
                try{
                    converged = optimizer.optimize(1000000);
                }
                catch(OptimizationException e){
                    e.printStackTrace();
                }

                try{
                    converged = optimizer.optimize(1000000);
                }catch(OptimizationException e){
                    e.printStackTrace();
                }

                // paras comes back topic-major: the value for topic i and word j sits at
                // i*numWords+j and is transposed into b's word-major layout below.
                paras=new double[numTopics* numWords] ;
                optimizable.getParameters(paras);

                WBETA = 0;
                for(int i=0;i<numTopics;i++) WBETAs[i]=0;
                int numFeatures = numWords;
                // b and WBETAs are rebuilt in the same loop, so the sampler's denominators stay
                // consistent with the new prior.
                for(int i=0;i<numTopics;i++){
                    for(int j=0;j<numWords;j++){
                        parameters[i][j]=paras[i*numWords+j];
                        if(p_v!=null )	b[j*numTopics+i] = Math.exp(parameters[i][j])*p_v[j];
                        else 			b[j*numTopics+i] = Math.exp(parameters[i][j])*1.0;
                        WBETAs[i] += b[j*numTopics+i];
                    }
                }
                System.out.println("Convergence: " + converged);
            }


            // Tokens are visited in the shuffled order held in ll. Note that tokenToTopic is
            // indexed by the token index i, not by the visit position ii.
            for (int ii = 0; ii < numTokens; ii++) {
            		int i= ll.get(ii);

                int wi = words[i];
                int di = docs[i];
                topic = topics[i];

                // The token's own assignment is removed from all three counts before its
                // conditional is computed, so it does not count toward itself.
                topiccounts[topic]--;
                int wioffset = wi * numTopics;
                int dioffset = di * numTopics;
                wordtopiccounts[wioffset + topic]--;

                doctopiccounts[dioffset + topic]--;
                double totprob = 0;

                // The unnormalized weight of topic j is (word-topic count + b) / (topic count +
                // WBETAs[j]) times (doc-topic count + ALPHA).
                for (int j = 0; j < numTopics; j++) {
                    probs[j] = (wordtopiccounts[wioffset + j] + b[ wi*numTopics+j ]) /
                        (topiccounts[j]+ WBETAs[j])*
                        (doctopiccounts[dioffset + j] + ALPHA);
                    totprob += probs[j];
                }
                // The topic is drawn from the cumulative weights. With probs 0.2, 0.5, 0.3 and r =
                // 0.6, max goes 0.2 then 0.7, so topic 1 is chosen.
                double r = totprob * rn.nextDouble();
                double max = probs[0];
                topic = 0;
                while (r > max) {
                    topic++;
                    max += probs[topic];
                }

                // The counts are restored under the new topic, so each total is back to what it
                // was before the token was removed.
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
            // After burn-in, about half of the sweeps are added to the running averages.
            if(iter>=burnIn && rn.nextDouble()<0.5)	{
                updateDistributions();
            }
        }
    }


    /**
     * Reads parameters, which each optimization pass sets from paras (topic-major), and which
     * before any pass holds init's values that b was built from.
     */
    public double[][] getBetas() {
        // Values are copied into a new array, so the caller's changes do not reach parameters.
        double[][] betas = new double[numTopics][numWords];
    	 for(int i = 0; i<numTopics; i++){
             for(int j = 0; j<numWords; j++){
                 betas[i][j] = parameters[i][j];
             }
         }
         return betas;
    }

    /**
     * For each word this returns the topic with the largest count. The strict comparison keeps the
     * lowest index on ties, and a word with no counts gets topic 0.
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
      * Returns, per word, the largest count divided by the word's total count s.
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
                    // res holds the largest count until it is divided by s. For example, counts 2,
                    // 5, 3 give 5/10 = 0.5, and a word with no counts stays 0.
                    res [i] = wordtopiccounts[i * numTopics + j] ;
                }
            }
            if (s > 0) res[i] /= s;

        }

        return res;
    }
    /**
     * Same argmax as for words, taken over each document's topic counts, with the same tie and
     * zero rules.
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


    public static void main(String[] args) {
    	
    }

    
    /**
     * numStats counts the snapshots summed into theta and phi, and it is the divisor when they are
     * read back.
     */
    @Override
    public void updateDistributions(){
        this.numStats++;
        updateWordDistribution();
        updateDocumentDistribution();
    }

    /**
     * theta is topic by word and is created on the first call. Each call adds the current smoothed
     * estimate, whose rows sum to 1 while topiccounts equals the column sums of wordtopiccounts.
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
     * Each call adds (n_dk + ALPHA)/(n_d + numTopics*ALPHA). For example, counts 3 and 1 with
     * ALPHA 0.5 add 3.5/5 = 0.7 and 1.5/5 = 0.3.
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
     * If at least one snapshot exists, this returns their average; otherwise it returns the
     * estimate from the current counts and b.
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
     * Makes the same choice as wordDistribution, for document-topic proportions indexed
     * [topic][doc].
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
	
}
