package com.solrevex.kobra.opt;

import cc.mallet.optimize.Optimizable;
import cc.mallet.optimize.OrthantWiseLimitedMemoryBFGS;

/**
 * Orthant-wise limited-memory BFGS (L-BFGS with an L1 penalty of the given weight) on mallet's
 * implementation, which maximises the optimizable's value. prox, gl and lambda ask for a proximal
 * group-lasso step with threshold lambda.
 */
public class MyOrthantWiseLimitedMemoryBFGS extends OrthantWiseLimitedMemoryBFGS {

	public boolean prox = false;
	public boolean gl = false;
	public double lambda = 0;

	public MyOrthantWiseLimitedMemoryBFGS(Optimizable.ByGradientValue function) {
		super(function);
	}

	public MyOrthantWiseLimitedMemoryBFGS(Optimizable.ByGradientValue function, double l1Weight) {
		super(function, l1Weight);
	}
}
