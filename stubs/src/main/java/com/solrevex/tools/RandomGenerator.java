/*
 * Stand-in for the host program's RandomGenerator: a seeded java.util.Random and the two seed
 * parameters operators declare.
 */
package com.solrevex.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeInt;

public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	public static final String PARAMETER_USE_LOCAL_RANDOM_SEED = "use_local_random_seed";

	public static final String PARAMETER_LOCAL_RANDOM_SEED = "local_random_seed";

	public static final int DEFAULT_SEED = 2001;

	private static final RandomGenerator GLOBAL = new RandomGenerator(DEFAULT_SEED);

	public RandomGenerator(long seed) {
		super(seed);
	}

	public static RandomGenerator getGlobalRandomGenerator() {
		return GLOBAL;
	}

	public static List<ParameterType> getRandomGeneratorParameters(Operator operator) {
		List<ParameterType> types = new ArrayList<ParameterType>();
		types.add(new ParameterTypeBoolean(PARAMETER_USE_LOCAL_RANDOM_SEED, "Indicates if a local random seed should be used.", false));
		types.add(new ParameterTypeInt(PARAMETER_LOCAL_RANDOM_SEED, "Specifies the local random seed", 1, Integer.MAX_VALUE, 1992));
		return types;
	}

	/** An index drawn with probability in proportion to the (non-negative) weights. */
	public int randomIndex(double[] probs) {
		double sum = 0;
		for (double p : probs) {
			sum += p;
		}
		double r = nextDouble() * sum;
		for (int i = 0; i < probs.length; i++) {
			r -= probs[i];
			if (r < 0) {
				return i;
			}
		}
		for (int i = probs.length - 1; i >= 0; i--) {
			if (probs[i] > 0) {
				return i;
			}
		}
		return probs.length - 1;
	}
}
