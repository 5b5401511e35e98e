/*
 * Fits densities to sixteen times given as a label attribute with the go_f operator and checks
 * that the fitted Beta and Gompertz statistics come out well below the uniform's.
 */
package com.solrevex.kobra.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

public class GoFOperatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Times heaped in the middle: the fitted Beta and Gompertz densities beat the uniform one. */
	@Test
	public void fittedDensitiesBeatTheUniform() throws Exception {
		// Sixteen times from 0.1 to 0.7, with 0.4 the most frequent at four.
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("times.csv",
				"time:real:label\n0.1\n0.2\n0.2\n0.3\n0.3\n0.3\n0.4\n0.4\n0.4\n0.4\n0.5\n0.5\n0.5\n0.6\n0.6\n0.7\n");
		run.run("<input id='t' file='times.csv'/><operator id='gof' key='go_f'>"
				+ "<parameter key='use_local_random_seed' value='true'/><parameter key='local_random_seed' value='7'/>"
				+ "</operator><connect from='t' to='gof.times as label attribute'/>");
		ExampleSet stats = run.set("gof.example set of estimited test statistics");
		// The first CSV line fixes the column order: the distribution name, then KL and ChiSquare.
		assertEquals("Distribution,KL,ChiSquare", run.csv("gof.example set of estimited test statistics").split("\n")[0]);
		double[][] v = new double[3][2];
		for (int i = 0; i < 3; i++) {
			v[i][0] = stats.getExample(i).getValue(stats.getAttributes().get("KL"));
			v[i][1] = stats.getExample(i).getValue(stats.getAttributes().get("ChiSquare"));
		}
		// rows Uniform, Beta, Gompertz
		for (int j = 0; j < 2; j++) {
			// Beta and Gompertz must each have less than half the uniform's value, for KL and for
			// ChiSquare alike.
			assertTrue(v[1][j] < v[0][j] / 2);
			assertTrue(v[2][j] < v[0][j] / 2);
		}
	}
}
