package com.solrevex.kobra.kernels;

import edu.stanford.nlp.trees.Tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Subset tree kernel: sums the Collins-Duffy count of common tree fragments over all pairs of
 * inner nodes of the two trees, each fragment level scaled by the decay lambda.
 */
public class TreeKernel extends Kernel<Tree> {

    public TreeKernel(Parameter p) {
        super(p);
    }

    @Override
    public double getK() {
        return 0;
    }

    /**
     * Common fragments rooted at a and b: 0 for different productions, lambda for equal
     * preterminals, else lambda times the product of (1 + delta) over the children.
     */
    private double delta(Tree a, Tree b)
    {
        // Equal productions are needed because the children of the two nodes are paired by
        // position below.
        if (!a.value().equals(b.value()) || !new Production(a).equals(new Production(b)))
            return 0;
        if (a.isPreTerminal())
            return para.lambda;
        double out = para.lambda;
        for (int i=0;i<a.numChildren();i++)
            out *= 1.0+delta(a.getChild(i), b.getChild(i));
        return out;
    }

    private List<Tree> nodes(Tree t)
    {
        List<Tree> res = new ArrayList<Tree>();
        for (Tree n : t.subTreeList())
            if (!n.isLeaf()) res.add(n);
        return res;
    }

    @Override
    public double unnormalizedKernel(Tree a, Tree b) {
        double out = 0;
        for (Tree x : nodes(a))
            for (Tree y : nodes(b))
                out += delta(x, y);
        return out;
    }
}
