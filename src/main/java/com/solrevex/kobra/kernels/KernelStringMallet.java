/*
 * Delegates both kernel methods to MALLET's StringKernel, built once with the lambda from
 * Parameter, so normalized and unnormalized calls return the same K(a, b).
 */
package com.solrevex.kobra.kernels;

import cc.mallet.types.StringKernel;

public class KernelStringMallet extends Kernel<String> {
    StringKernel sk = null;

    @Override
    public double getK() {
        return 0;
    }    

    @Override
    public double unnormalizedKernel(String a, String b) {
        return sk.K(a,b);
    }
    
    @Override
    public double normalizedKernel(String a, String b){
        return sk.K(a,b);
    }

    public KernelStringMallet(Parameter p) {
        super(p);
        sk=new StringKernel(true,p.lambda,5);
    }
}
