/*
 * Scores two space-separated token strings by summing, for each token of b, how often it occurs in
 * a, and dividing by the product of their token counts. sumKernel joins two token arrays into such
 * strings and passes them to normalizedKernel.
 */
package com.solrevex.kobra.kernels;

import java.util.HashMap;

public class KernelStringHashMap extends Kernel<String> {

    public KernelStringHashMap(Parameter p) {
        super(p);
    }

    @Override
    public double getK() {
        return 0;
    }

    /**
     * Reused by every call and cleared at its start, so one instance must not be scored from two
     * threads at once.
     */
    HashMap<String, Integer> hm=new HashMap<>();

    @Override
    public double unnormalizedKernel(String a, String b) {
        String[] tokA=a.split(" ");
        String[] tokB=b.split(" ");
        
        hm.clear();
        
        int common = 0;
        int lengthX = 0;
        int lengthY = 0;
        for (int i=0;i<tokA.length;i++){
            if (hm.containsKey(tokA[i])){
                hm.put(tokA[i], hm.get(tokA[i])+1);                
            }else hm.put(tokA[i], 1);
                        
        }
        for (int i=0;i<tokB.length;i++){
            if (hm.containsKey(tokB[i])){
                // Example: a = "x x y" and b = "x z" give counts {x:2, y:1}, common 2, and 2/(3·2)
                // ≈ 0.333.
                common += hm.get(tokB[i]);
            }
        }         
        
        return common/((double)tokA.length*(double)tokB.length);
    }


    @Override
    public double sumKernel(String[] iterX, String[] iterY) {
        int nX=iterX.length;
        int nY=iterY.length;
        
        String a1="";
        String a2="";
        
        double tmp=0.0;
        double out=0.0;
        
        for (int i=0;i<nX;i++) {
            // The trailing space adds no token, since String.split drops trailing empty strings.
            a1+=iterX[i]+" ";
        }
        for (int j=0;j<nY;j++) {                    
            a2+=iterY[j]+" ";
        }
        
            return normalizedKernel(a1,a2);                        
        }
}
