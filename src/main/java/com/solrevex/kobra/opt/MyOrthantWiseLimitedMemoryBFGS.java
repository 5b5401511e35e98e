package com.solrevex.kobra.opt;

import cc.mallet.optimize.InvalidOptimizableException;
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

	private final double l1Weight;

	public MyOrthantWiseLimitedMemoryBFGS(Optimizable.ByGradientValue function) {
		this(function, 0);
	}

	public MyOrthantWiseLimitedMemoryBFGS(Optimizable.ByGradientValue function, double l1Weight) {
		super(function, l1Weight);
		this.l1Weight = l1Weight;
	}

	/**
	 * Mallet stops with an InvalidOptimizableException where the value is not concave along a step;
	 * the search then goes on from the point reached with an empty memory, a few times at most. A
	 * value that is not a number (a fit to no data) is left as it is, as mallet's line search would
	 * never end on it.
	 */
	@Override
	public boolean optimize(int numIterations) {
		Optimizable.ByGradientValue function = (Optimizable.ByGradientValue) getOptimizable();
		if (Double.isNaN(function.getValue()))
			return false;
		try {
			return super.optimize(numIterations);
		} catch (InvalidOptimizableException e) {
			for (int restart = 0; restart < 10; restart++) {
				try {
					return new OrthantWiseLimitedMemoryBFGS(function, l1Weight).optimize(numIterations);
				} catch (InvalidOptimizableException again) {
					e = again;
				}
			}
			throw e;
		}
	}
}
