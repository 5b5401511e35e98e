/*
 * Scores two space-separated token strings by how many tokens of b occur anywhere in a, divided by
 * the product of their token counts. sumKernel sums that score over all pairs of two token arrays.
 */
package com.solrevex.kobra.kernels;

import java.util.HashSet;

public class KernelStringHashSet extends Kernel<String> {

    public KernelStringHashSet(Parameter p) {
        super(p);
    }

    @Override
    public double getK() {
        return 0;
    }

    HashSet<String> hs=new HashSet<>();

    @Override
    public double unnormalizedKernel(String a, String b) {
        String[] tokA=a.split(" ");
        String[] tokB=b.split(" ");
        
        hs.clear();
        
        int common=0;
                
        for (int i=0;i<tokA.length;i++)
        {
            hs.add(tokA[i]);            
        }
        for (int i=0;i<tokB.length;i++){
            // Distinct tokens of a are kept, but each occurrence in b counts. Example: a = "x x y"
            // and b = "x x" give common 2 and 2/(3·2) ≈ 0.333.
            if (hs.contains(tokB[i])){
                common++;
            }
        }         
        
        return common/((double)tokA.length*(double)tokB.length);
    }


    @Override
    public double sumKernel(String[] iterX, String[] iterY) {
        int nX=iterX.length;
        int nY=iterY.length;
        
        double tmp=0.0;
        double out=0.0;
        
        for (int i=0;i<nX;i++) {
            for (int j=0;j<nY;j++) {                    
                tmp=unnormalizedKernel(iterX[i],iterY[j]);
                // A string of only spaces splits to zero tokens, which makes 0/0 = NaN, so such
                // pairs are left out of the sum.
                if (!Double.isNaN(tmp)) out+=tmp;
            }
        }
        
            return out;                        
    }
}
