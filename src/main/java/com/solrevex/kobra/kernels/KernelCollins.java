/*
 * Scores two parse trees recursively from their roots: nodes with different labels or unequal
 * Production objects score 0, and matching preterminals score lambda. Other matching nodes score
 * lambda times the product of (1 + score) over the paired children. Normalization comes from
 * Kernel; sumKernel and getCollinsDuffy both average normalized scores over all pairs.
 */
package com.solrevex.kobra.kernels;

import edu.stanford.nlp.trees.Tree;

public class KernelCollins extends Kernel<Tree> {

    @Override
    public double getK() {
        return 0;
    }

    public KernelCollins(Parameter p) {
        super(p);
    }


    private double calculate_C(Tree a, Tree b)
    {

        return calculate_kernel(a,b);

    }


    private double calculate_kernel( Tree a, Tree b)
    {
        if ( !a.value().equals(b.value()) )
        {
            return 0;
        }
        else
        {
            Production aProd = new Production(a);
            Production bProd = new Production(b);
            if ( !aProd.equals(bProd) )
                return 0;
            else
            {
                // Example with lambda 0.5: two equal nodes whose production has two positions,
                // both matching preterminals, score 0.5·(1+0.5)·(1+0.5)=1.125; a mismatching child
                // instead contributes a factor of 1.
                if ((a.isPreTerminal()) && (b.isPreTerminal()))
                    return para.lambda;
                else
                {
                    double out = para.lambda;
                    for (int i=0;i<aProd.size();i++)
                        out *= (1.0+calculate_C(a.getChild(i), b.getChild(i)));
                    return out;

                }

            }

        }
    }

    @Override
    public double sumKernel(Tree[] iterX, Tree[] iterY) {
        int nX = iterX.length;
        int nY = iterY.length;
        double out = 0;
        for (int i=0;i<nX;i++)
        {
            for (int j=0;j<nY;j++)
            {
                out += normalizedKernel(iterX[i], iterY[j]);
            }
        }
        return ((out)/((double)(nX*nY)));
    }

    public double getCollinsDuffy(Tree[] iterX, Tree[] iterY)
    {
        Tree tempY = null;
        Tree tempX = null;
        int nX = iterX.length;
        int nY = iterY.length;
        double out = 0;
        for (int i=0;i<nX;i++)
        {
            for (int j=0;j<nY;j++)
            {
                out += normalizedKernel(iterX[i], iterY[j]);
            }
        }
        return ((out)/((double)(nX*nY)));
    }


    @Override
    public double unnormalizedKernel(Tree a, Tree b) {
        return calculate_C(a,b);
    }

}
