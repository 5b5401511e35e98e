/*
 * Counts how many trees in b have a hash code that also belongs to some tree in a.
 */
package com.solrevex.kobra.kernels;

import edu.stanford.nlp.trees.Tree;

import gnu.trove.set.hash.THashSet;

import java.util.List;

public class KernelTreeHash extends Kernel<List<Tree>> {

    public KernelTreeHash(Parameter p) {
        super(p);
    }

    @Override
    public double getK() {
        return 0;
    }

    @Override
    public double unnormalizedKernel(List<Tree> a, List<Tree> b){
        
        THashSet<Integer> hs=new THashSet<>();
        
        for (Tree t:a){
            hs.add(t.hashCode());
        }
        
        int commons=0;
        for (Tree t: b){
            // Matching is by hashCode alone, and each tree in b counts. Example: hashes {1, 2} in
            // a and [2, 2, 3] in b give 2.
            if (hs.contains(t.hashCode())){
                commons++;
            }
        }        
        
        return (double)commons;                
    }
}
