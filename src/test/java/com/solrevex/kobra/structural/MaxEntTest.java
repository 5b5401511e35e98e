/*
 * Trains max_ent_classification or max_ent_probabilities on candidate rows grouped by id, where
 * the label column holds the true sense, the candidate column the sense offered and f1 and f2 the
 * features. The run helper feeds the training and test sets into the learner and passes its model
 * with the test set to apply_model, so a test checks the learner's output and the applied model
 * together. Tests cover ranking the true sense first, confidences of a group summing to 1 under
 * the Gaussian prior, a large L1 weight that leaves all candidates tied, and a training group
 * lacking its true candidate.
 */
package com.solrevex.kobra.structural;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

public class MaxEntTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// per group the true candidate first; its f1 is high
	private static final String TRAIN = "id:integer:id,true:nominal:label,sense:nominal:candidate,f1,f2\n"
			+ "1,s1,s1,0.9,0.2\n1,s1,t1,0.1,0.5\n1,s1,u1,0.3,0.9\n2,s2,s2,0.8,0.7\n2,s2,t2,0.2,0.1\n"
			+ "3,s3,s3,0.7,0.4\n3,s3,t3,0.4,0.6\n3,s3,u3,0.1,0.2\n";

	// the true candidate of the last group stands last
	private static final String TEST = "id:integer:id,true:nominal:label,sense:nominal:candidate,f1,f2\n"
			+ "7,a,b,0.2,0.3\n7,a,a,0.9,0.6\n8,c,d,0.1,0.4\n8,c,c,0.8,0.2\n";

	/**
	 * extra is appended as raw XML inside the learner's element, after the three shared
	 * parameters.
	 */
	private ProcessRun run(String key, String extra) throws Exception {
		return new ProcessRun(tmp.getRoot()).file("train.csv", TRAIN).file("test.csv", TEST).run(
				"<input id='train' file='train.csv'/><input id='test' file='test.csv'/><operator id='me' key='" + key + "'>"
						+ "<parameter key='true sense' value='true'/><parameter key='predicted sense' value='sense'/>"
						+ "<parameter key='id for grouping' value='id'/>" + extra + "</operator><operator id='apply' key='apply_model'/>"
						+ "<connect from='train' to='me.example set input sample for training'/>"
						+ "<connect from='test' to='me.example set input sample for testing'/>"
						+ "<connect from='me.model output' to='apply.model'/><connect from='test' to='apply.unlabelled data'/>");
	}

	@Test
	public void ranksTheTrueSenseFirstAndTheModelMarksIt() throws Exception {
		ProcessRun run = run("max_ent_classification", "");
		// The regex removes the last two fields of each line, e.g. "7,a,a,x,y\n" becomes
		// "7,a,a\n", leaving one row per test group with its predicted and true sense.
		assertEquals("id,pred_sense,true_sense\n7,a,a\n8,c,c\n", run.csv("me.example set output").replaceAll(",[^,\n]*,[^,\n]*\n", "\n"));
		ExampleSet applied = run.set("apply.labelled data");
		Attribute prediction = applied.getAttributes().getPredictedLabel();
		String marks = "";
		for (int i = 0; i < applied.size(); i++) {
			marks += applied.getExample(i).getValueAsString(prediction) + " ";
		}
		// In TEST the true candidate stands second in each group, so the marks alternate −1 then 1
		// over the four rows.
		assertEquals("-1 1 -1 1 ", marks);
	}

	@Test
	public void probabilitiesOfEveryGroupSumToOneWithTheGaussianPrior() throws Exception {
		ProcessRun run = run("max_ent_probabilities", "<parameter key='sense' value='sense'/><parameter key='Gaussian Prior' value='true'/>"
				+ "<parameter key='gamma' value='1'/>");
		ExampleSet out = run.set("me.example set output");
		Attribute confidence = out.getAttributes().get("confidence");
		assertEquals(4, out.size());
		for (int g = 0; g < 2; g++) {
			// Rows 2g and 2g + 1 are the two candidates of group g, the second being the true one.
			double low = out.getExample(2 * g).getValue(confidence), high = out.getExample(2 * g + 1).getValue(confidence);
			assertEquals(1, low + high, 1e-9);
			assertEquals(true, high > low);
		}
	}

	@Test
	public void gammaIsTheL1WeightWithoutThePrior() throws Exception {
		// a weight this large keeps every feature weight at zero, so the candidates of a group tie
		ExampleSet out = run("max_ent_probabilities", "<parameter key='sense' value='sense'/><parameter key='gamma' value='1000'/>")
				.set("me.example set output");
		for (int i = 0; i < out.size(); i++) {
			// With all weights at zero both candidates of a two-candidate group get 0.5.
			assertEquals(0.5, out.getExample(i).getValue(out.getAttributes().get("confidence")), 1e-9);
		}
	}

	@Test
	public void theGaussianPriorSkipsAGroupWithoutItsTrueCandidate() throws Exception {
		// group 4 lacks its true candidate
		String train = TRAIN + "4,s4,t4,0.3,0.3\n4,s4,u4,0.2,0.1\n";
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("train.csv", train).file("test.csv", TEST).run(
				"<input id='train' file='train.csv'/><input id='test' file='test.csv'/><operator id='me' key='max_ent_classification'>"
						+ "<parameter key='true sense' value='true'/><parameter key='predicted sense' value='sense'/>"
						+ "<parameter key='id for grouping' value='id'/><parameter key='Gaussian Prior' value='true'/><parameter key='gamma' value='1'/></operator>"
						+ "<connect from='train' to='me.example set input sample for training'/>"
						+ "<connect from='test' to='me.example set input sample for testing'/>");
		// The extra group must leave the predictions for the test groups as they were.
		assertEquals("id,pred_sense,true_sense\n7,a,a\n8,c,c\n", run.csv("me.example set output").replaceAll(",[^,\n]*,[^,\n]*\n", "\n"));
	}
}
