/*
 * Scores two space-separated sequences of word_state tokens. For every pair of start positions it
 * adds a recursive match score that runs forward while the states agree, gives more when the words
 * also agree, and decays by lambda at each step.
 */
package com.solrevex.kobra.kernels;

public class KernelTagging extends Kernel<String>{

    public KernelTagging(Parameter p) {
        super(p);
    }

    @Override
    public double getK() {
        return 0;
    }

    /**
     * Calculates the delta function for the kernel function, starting at the
     * given positions of two sequences of word_state tokens.
     */
    public double calc_delta(String[] a, String[] b, int pos_a, int pos_b){
        
        // Running off either sequence ends the recursion, so the depth is bounded by the shorter
        // remaining tail.
        if (pos_a>=a.length||pos_b>=b.length){
            return 0.0;
        }
        
        String node_a=a[pos_a];
        String node_b=b[pos_b];
        
        // Every token must contain an underscore, otherwise index 1 of the split is out of bounds.
        String state_a=node_a.split("_")[1];
        String state_b=node_b.split("_")[1];
        String word_a=node_a.split("_")[0];
        String word_b=node_b.split("_")[0];
        
        // Example with lambda 1, a = "a_X b_Y", b = "a_X c_Y": 2 + 2·(1 + 0) = 4.
        if (!state_a.equals(state_b)){
            return 0.0;
        }else if(word_a.equals(word_b)){
            return 2.0+2.0*para.lambda*calc_delta(a, b, pos_a+1, pos_b+1);
        }else{    
            return 1.0+para.lambda*calc_delta(a, b, pos_a+1, pos_b+1);        
        }        
    }
    
    @Override
    public double unnormalizedKernel(String a, String b){
        String[] taggedA=a.split(" ");
        String[] taggedB=b.split(" ");
        
        double res=0.0;
        
        for (int i=0;i<taggedA.length;i++){
            for ( int j=0;j<taggedB.length;j++){
                // Example with lambda 1: a = "a_X" and b = "a_X b_Y" give 2 at (0,0) and 0 at
                // (0,1), for a total of 2.
                res+=calc_delta(taggedA, taggedB, i, j);
            }
        }
        return res;
    }
    
    public static void main(String[] args){        
    
    
    }
}
