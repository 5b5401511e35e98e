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

	Optimizable.ByGradientValue function;
	double l1Weight = 0;
	boolean proxConverged = false;
	// step size of the proximal gradient step; kept between calls and halved until the step
	// is accepted
	double step = 1;
	double tolerance = .0001;

	public MyOrthantWiseLimitedMemoryBFGS(Optimizable.ByGradientValue function) {
		super(function);
		this.function = function;
	}

	public MyOrthantWiseLimitedMemoryBFGS(Optimizable.ByGradientValue function, double l1Weight) {
		super(function, l1Weight);
		this.function = function;
		this.l1Weight = l1Weight;
	}

	/**
	 * Without prox this is OWL-QN. With prox each iteration is a proximal gradient step on the
	 * value minus the penalty l1Weight*|x|_1 (+ lambda*sqrt(n)*|x|_2 over all n parameters as one
	 * group when gl is set): a gradient step, soft-thresholding of each parameter, then shrinking
	 * the whole vector towards zero, down to exactly zero when its norm is below the threshold.
	 * The step is halved until the value does not fall below its linear model.
	 */
	@Override
	public boolean optimize(int numIterations) {
		if(!prox)
			return optimizeQN(numIterations);
		int n = function.getNumParameters();
		double[] x = new double[n];
		double[] g = new double[n];
		double[] z = new double[n];
		proxConverged = false;
		for(int iter = 0; iter < numIterations; iter++)
		{
			function.getParameters(x);
			// the value first: some optimizables bring their parameters up to date there
			double f = function.getValue();
			function.getValueGradient(g);
			double F = f - penalty(x);
			double fz = 0;
			while(true)
			{
				for(int i = 0; i < n; i++)
					z[i] = x[i] + step*g[i];
				proximal(z, step);
				function.setParameters(z);
				fz = function.getValue();
				// lin is the quadratic model f + g·(z-x) - |z-x|²/(2 step) of the smooth value at
				// z.
				double lin = f;
				for(int i = 0; i < n; i++)
					lin += g[i]*(z[i]-x[i]) - (z[i]-x[i])*(z[i]-x[i])/(2*step);
				// A value that is not a number, or is infinite, is rejected like a step that is
				// too long.
				if(!Double.isNaN(fz) && !Double.isInfinite(fz) && fz >= lin)
					break;
				step /= 2;
				// Starting from a step of 1, this is reached after 40 halvings.
				if(step < 1e-12)
				{
					// no step along the gradient raises the value: keep x
					function.setParameters(x);
					// Recomputes the value at x, because the optimizable was last evaluated at the
					// rejected z.
					function.getValue();
					step = 1;
					proxConverged = true;
					return true;
				}
			}
			double Fz = fz - penalty(z);
			// Relative change of the penalised value. Example: F 100 and Fz 100.004 give 0.008 ≤
			// 0.0001·200.004, so the search has converged.
			if(2*Math.abs(Fz-F) <= tolerance*(Math.abs(Fz)+Math.abs(F)+1e-10))
			{
				proxConverged = true;
				return true;
			}
			// Lets the step grow again after an accepted step, so one bad iteration does not keep
			// it small.
			step *= 2;
		}
		return false;
	}

	double penalty(double[] x)
	{
		double l1 = 0, l2 = 0;
		for(int i = 0; i < x.length; i++)
		{
			l1 += Math.abs(x[i]);
			l2 += x[i]*x[i];
		}
		// The group term weighs the whole vector with sqrt(n), the same weight proximal uses.
		return l1Weight*l1 + (gl ? lambda*Math.sqrt(x.length)*Math.sqrt(l2) : 0);
	}

	// proximal operator of step*penalty, in place
	void proximal(double[] z, double step)
	{
		double norm = 0;
		for(int i = 0; i < z.length; i++)
		{
			double tmp = Math.abs(z[i]) - step*l1Weight;
			// Soft threshold. Example: with step*l1Weight 0.2, the value 0.5 becomes 0.3 and -0.1
			// becomes 0.
			z[i] = tmp > 0 ? Math.signum(z[i])*tmp : 0;
			norm += z[i]*z[i];
		}
		if(!gl)
			return;
		norm = Math.sqrt(norm);
		// When step*lambda*sqrt(n) reaches the norm, the whole vector becomes zero. A zero vector
		// stays zero.
		double shrink = norm > 0 ? Math.max(0, 1 - step*lambda*Math.sqrt(z.length)/norm) : 0;
		for(int i = 0; i < z.length; i++)
			z[i] *= shrink;
	}

	@Override
	public boolean isConverged() {
		return prox ? proxConverged : super.isConverged();
	}

	/**
	 * Mallet stops with an InvalidOptimizableException where the value is not concave along a step;
	 * the search then goes on from the point reached with an empty memory, a few times at most. A
	 * value that is not a number (a fit to no data) is left as it is, as mallet's line search would
	 * never end on it.
	 */
	boolean optimizeQN(int numIterations) {
		// Checks the value before mallet's line search is started on it.
		if (Double.isNaN(function.getValue()))
			return false;
		try {
			return super.optimize(numIterations);
		} catch (InvalidOptimizableException e) {
			// Each retry is a new optimizer with no memory. It starts from the parameters the
			// optimizable holds at that moment.
			for (int restart = 0; restart < 10; restart++) {
				try {
					return new OrthantWiseLimitedMemoryBFGS(function, l1Weight).optimize(numIterations);
				} catch (InvalidOptimizableException again) {
					e = again;
				}
			}
			// After ten failed restarts the last exception is passed on.
			throw e;
		}
	}
}
