/*
 * Estimates an expected-error bound for an SVM model from its weights and an example set that
 * already carries predictions and labels, where the value 1.0 marks the positive class. doWork
 * first squares and sums the model weights to get the margin, and it totals the weights of
 * misclassified examples as the slack term. It then builds per-attribute count tables, splits
 * attributes into positive, negative and neutral groups by odds ratio, and bins them by descending
 * total value. Each bin's scaled positive and negative counts feed three sums, a, b and c, which
 * combine with R squared, C and the slack into one expected error. The result is delivered as a
 * one-row example set, the model is passed on as it came, and intermediate figures are printed to
 * standard output.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.datatable.DataTable;
import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.ExampleSetFactory;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.functions.kernel.JMySVMModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.ExampleSetPassThroughRule;
import com.solrevex.operator.ports.metadata.ModelMetaData;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.operator.ports.metadata.SetRelation;
import com.solrevex.operator.ports.metadata.SimplePrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

import gnu.trove.set.hash.TIntHashSet;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public class ApplyTCat extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort(
			"example set", ExampleSet.class);
	private final InputPort modelInput = (InputPort) getInputPorts().createPort(
			"model");

	private final OutputPort exampleSetOutput = (OutputPort) getOutputPorts()
			.createPort("example set");
	private final OutputPort modelOutput = (OutputPort) getOutputPorts()
			.createPort("model");

	public static final String PARAMETER_C = "c";

	public ApplyTCat(OperatorDescription description) {
		super(description);

		// Metadata checks only require some Model, but doWork casts the model to JMySVMModel, so
		// the model given must be of that type.
		modelInput.addPrecondition(new SimplePrecondition(modelInput,
				new ModelMetaData(Model.class, new ExampleSetMetaData())));
		getTransformer().addRule(
				new ExampleSetPassThroughRule(exampleSetInput,
						exampleSetOutput, SetRelation.SUBSET));
		getTransformer().addRule(
				new PassThroughRule(modelInput, modelOutput, false));

	}

	@Override
	public void doWork() throws OperatorException {

		ExampleSet exampleSet = (ExampleSet) exampleSetInput
				.getData(ExampleSet.class);

		JMySVMModel model = (JMySVMModel) modelInput.getData(Model.class);

		int roh = model.getBias() == 0.0d ? 1 : 2;

		DataTable weightTable = model.createWeightsTable();

		double margin = 0.0;
		double sumWeights = 0.0;
		// Squares column 1 of each weights-table row, so margin is 1/‖w‖: weights 3 and 4 give
		// sumWeights 25 and margin 0.2, and all-zero weights give an infinite margin.
		for (int i = 0; i < weightTable.getNumberOfRows(); i++) {
			sumWeights += weightTable.getRow(i).getValue(1)
					* weightTable.getRow(i).getValue(1);
		}

		margin = 1 / Math.sqrt(sumWeights);

		// C scales only the slack term of the expected error.
		double C = Double.parseDouble(getParameter("c"));

		Attribute predictionAttr = exampleSet.getAttributes()
				.getPredictedLabel();
		Attribute labelAttr = exampleSet.getAttributes().getLabel();

		double sumXi = 0.0;
		double posWeights = 0.0;
		double negWeights = 0.0;
		int numPosExamples = 0;
		int numNegExamples = 0;

		int wrongs = 0;
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			// Each side maps to +1 only when the stored value is exactly 1.0; any other value,
			// including a missing NaN, becomes -1. Both the predicted label and the label
			// attribute must be set.
			double pred = ex.getValue(predictionAttr) == 1d ? 1d : -1d;
			double label = ex.getValue(labelAttr) == 1d ? 1d : -1d;
			model.getFunctionValue(i);
			if (label > 0) {
				numPosExamples++;
				posWeights += exampleSet.getExample(i).getWeight();
			} else {
				numNegExamples++;
				negWeights += exampleSet.getExample(i).getWeight();
			}
			// A negative product means prediction and label disagree; each such example adds its
			// weight to sumXi, or 1.0 when the weight is NaN, so three misclassified examples of
			// weight 1 give sumXi = 3.
			if (pred * label < 0) {
				if (!Double.isNaN(ex.getWeight())) {
					sumXi += ex.getWeight();
				} else {
					sumXi += 1.0;

				}
				wrongs++;
				System.out.println(label + " " + pred);
			}
		}

		System.out.println(wrongs);
		int numAtt = exampleSet.getAttributes().size();

		// establish odds ratios.
		int[][] odds = new int[numAtt][4];
		double maxR = 0.0;
		double nextR = 0.0;
		double avgNumWords = 0.0;

		// establish document frequencies.
		double[] df = new double[numAtt];

		TIntHashSet[] posToAttr = new TIntHashSet[numAtt];
		TIntHashSet[] negToAttr = new TIntHashSet[numAtt];

		int numPosWords = 0;
		int numNegWords = 0;
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			double label = ex.getValue(labelAttr) == 1d ? 1d : -1d;

			nextR = 0.0;
			Attributes attr = ex.getAttributes();
			int nextAtt = 0;
			// nextAtt counts positions in iteration order, so odds, df, posToAttr and negToAttr
			// are indexed by that position, and the attributes iterated must not outnumber numAtt.
			for (Attribute att : attr) {

				int[] nextAttOdds = odds[nextAtt];
				TIntHashSet tmpPos = posToAttr[nextAtt];
				TIntHashSet tmpNeg = negToAttr[nextAtt];
				// The two sets for an attribute are created together on first visit, so a null pos
				// set implies a null neg set; they collect the indices of examples where the
				// attribute is nonzero.
				if (tmpPos == null) {
					tmpPos = new TIntHashSet();
					tmpNeg = new TIntHashSet();

					posToAttr[nextAtt] = tmpPos;
					negToAttr[nextAtt] = tmpNeg;
				}

				// odds[j] cells: [0] sums ceil(value) over positive examples where attribute j is
				// nonzero, [1] does the same for negatives, [2] counts positive examples where it
				// is zero, and [3] counts negative ones. A positive value of 0.3 adds ceil = 1 to
				// cell 0 and to numPosWords, and the compound assignment narrows the double back
				// to int.
				if (label > 0) {

					if (ex.getValue(att) != 0.0) {
						nextAttOdds[0] += Math.ceil(ex.getValue(att));
						numPosWords += Math.ceil(ex.getValue(att));
						tmpPos.add((int) i);
					} else {
						nextAttOdds[2]++;
					}
				} else {
					if (ex.getValue(att) != 0.0) {
						nextAttOdds[1] += Math.ceil(ex.getValue(att));
						numNegWords += Math.ceil(ex.getValue(att));
						tmpNeg.add((int) i);
					} else {
						nextAttOdds[3]++;
					}
				}
				// df sums raw values rather than counting nonzero examples, while nextR
				// accumulates the squared Euclidean norm of the example.
				df[nextAtt] += ex.getValue(att);
				nextR += ex.getValue(att) * ex.getValue(att);
				nextAtt++;
			}
			nextR = Math.sqrt(nextR);
			maxR += nextR;
		}
		
		// maxR becomes the mean example norm and Rsquared its square: norms 3 and 5 give maxR 4
		// and Rsquared 16. An empty example set yields 0/0 = NaN here.
		maxR /= exampleSet.size();
		double Rsquared = maxR * maxR;

		// get tf
		double[] tf = new double[df.length];
		// tf is df averaged over examples, so avgNumWords is the mean per-example sum of all
		// attribute values, and it later rescales the bin counts.
		for (int i = 0; i < numAtt; i++) {
			tf[i] = df[i] / exampleSet.size();
			avgNumWords += tf[i];
		}
		System.out.println("Avg doc length " + avgNumWords);
		// save indices of odds.

		TIntHashSet pos = new TIntHashSet();
		TIntHashSet neg = new TIntHashSet();
		TIntHashSet irr = new TIntHashSet();

		// store odds ratio for feature values.
		double[] oddRatios = new double[numAtt];

		for (int i = 0; i < numAtt; i++) {
			int[] nextAttOdds = odds[i];
			
			// This adds the smoothing when a zero would appear in the odds-ratio denominator. The
			// cells are ints, so adding 0.5 does not change their values; the ratio below adds
			// the same smoothing in double arithmetic.
			double smooth = (nextAttOdds[2] == 0 || nextAttOdds[1] == 0) ? 0.5d : 0d;
			if (nextAttOdds[2] == 0 || nextAttOdds[1] == 0) {
				nextAttOdds[0] += 0.5;
				nextAttOdds[1] += 0.5;
				nextAttOdds[2] += 0.5;
				nextAttOdds[3] += 0.5;
			}
			
			// The ratio is (pos nonzero × neg zero) / (neg nonzero × pos zero). Ratios above 1 go
			// to pos, ratios below 1 go to neg, and anything else goes to irr.
			double ratio = ((nextAttOdds[0] + smooth) * (nextAttOdds[3] + smooth))
					/ ((nextAttOdds[1] + smooth) * (nextAttOdds[2] + smooth));
			// Cells [4,1,2,6] need no smoothing and give (4×6)/(1×2) = 12, so the attribute goes
			// to pos; with cell 1 = 0 instead, smoothing gives (4.5×6.5)/(0.5×2.5) = 23.4.
			oddRatios[i] = ratio;
			if (ratio > 1d) {
				pos.add(i);
			} else if (ratio < 1d) {
				neg.add(i);
			} else {
				irr.add(i);
			}
		}

		double[] sortedDF = Arrays.copyOf(df, df.length);
		int[] idx = new int[df.length];
		int s = 3;
		int next = 0;
		double[][] numXFrequentYLabeled = new double[3][3];

		// indexes is sorted by df descending and dfs by value descending; both are stable object
		// sorts with matching orderings, so sortedDF[k] equals df[indexes[k]] at every position k.
		ArrayIndexComparator comparator = new ArrayIndexComparator(sortedDF);
		Integer[] indexes = comparator.createIndexArray();
		Arrays.sort(indexes, comparator);

		Double[] dfs = ArrayUtils.toObject(sortedDF);
		// in the mean time sortedDF is turned inversely sorted.
		Arrays.sort(dfs, new ArrayComparator());
		sortedDF = ArrayUtils.toPrimitive(dfs);

		double a = 0;
		double b = 0;
		double c = 0;

		// Set border for low/med/high frequent bins.
		double firstThreshold = sortedDF[sortedDF.length / 20];
		double secondThreshold = sortedDF[sortedDF.length / 5];
		double thirdThreshold = sortedDF[sortedDF.length - 1];

		// counters for the frequency bins
		int num = 0;
		int numPos = 0;
		int numNeg = 0;
		int numPosPos = 0;
		int numPosNeg = 0;

		// Each pass takes three bands in order: df above firstThreshold, then above
		// secondThreshold, then above thirdThreshold. An attribute whose df equals a threshold
		// falls into the next band, and within a band pos and neg attributes are summed apart
		// while irr ones are stepped over.
		while (next < indexes.length) {

			int[] nextSet = new int[3];
			TIntHashSet posposValues = new TIntHashSet();
			TIntHashSet posnegValues = new TIntHashSet();
			TIntHashSet posposDocs = new TIntHashSet();
			TIntHashSet posnegDocs = new TIntHashSet();
			TIntHashSet negposDocs = new TIntHashSet();
			TIntHashSet negnegDocs = new TIntHashSet();
			int numPosFeatures = 0;
			int numNegFeatures = 0;

			while (next < indexes.length && sortedDF[next] > firstThreshold) {

				if (pos.contains(indexes[next])) {
					int[] nextAttOdds = odds[indexes[next]];

					numPosPos += nextAttOdds[0];
					numPosNeg += nextAttOdds[1];

					numPosFeatures++;

				} else if (neg.contains(indexes[next])) {
					int[] nextAttOdds = odds[indexes[next]];

					numPos += nextAttOdds[0];
					numNeg += nextAttOdds[1];

					numNegFeatures++;
				}
				next++;
			}

			// A band's pos totals are rescaled to an average document as count/numPosWords or
			// count/numNegWords × avgNumWords, then truncated to int. For example, 30/300 × 20 = 2
			// and 45/300 × 20 = 3 over num = 2 attributes add 4/2 = 2 to a, 6/2 = 3 to b and 9/2 =
			// 4.5 to c.
			if (numPosFeatures > 0) {
				num = numPosFeatures;
				numPosPos = (int) (((double) numPosPos) / numPosWords * avgNumWords);
				numPosNeg = (int) (((double) numPosNeg) / numNegWords * avgNumWords);
				System.out.println("pos[" + numPosPos + ":" + numPosNeg + ":"
						+ num + "]");
				a += ((double) (numPosPos * numPosPos)) / num;
				b += ((double) (numPosPos * numPosNeg)) / num;
				c += ((double) (numPosNeg * numPosNeg)) / num;
				num = 0;
				numPosPos = 0;
				numPosNeg = 0;
				posposDocs.clear();
				posnegDocs.clear();
				numPosFeatures = 0;
			}

			// The neg group uses the same formula on numPos and numNeg; those two are cleared
			// after every band, while numPosPos and numPosNeg are cleared inside the pos branch.
			if (numNegFeatures > 0) {

				num = numNegFeatures;
				numPos = (int) (((double) numPos) / numPosWords * avgNumWords);
				numNeg = (int) (((double) numNeg) / numNegWords * avgNumWords); 
				System.out.println("neg[" + numPos + ":" + numNeg + ":" + num
						+ "]");
				a += ((double) (numPos * numPos)) / num;
				b += ((double) (numPos * numNeg)) / num;
				c += ((double) (numNeg * numNeg)) / num;
				num = 0;
				negnegDocs.clear();
				negposDocs.clear();
				numNegFeatures = 0;
			}

			numNeg = 0;
			numPos = 0;

			while (next < indexes.length && sortedDF[next] > secondThreshold) {

				if (pos.contains(indexes[next])) {
					int[] nextAttOdds = odds[indexes[next]];

					numPosPos += nextAttOdds[0];
					numPosNeg += nextAttOdds[1];

					numPosFeatures++;

				} else if (neg.contains(indexes[next])) {
					int[] nextAttOdds = odds[indexes[next]];

					numPos += nextAttOdds[0];
					numNeg += nextAttOdds[1];

					numNegFeatures++;
				}
				next++;
			}

			if (numPosFeatures > 0) {
				num = numPosFeatures;
				numPosPos = (int) (((double) numPosPos) / numPosWords * avgNumWords);
				numPosNeg = (int) (((double) numPosNeg) / numNegWords * avgNumWords);
				System.out.println("pos[" + numPosPos + ":" + numPosNeg + ":"
						+ num + "]");
				a += ((double) (numPosPos * numPosPos)) / num;
				b += ((double) (numPosPos * numPosNeg)) / num;
				c += ((double) (numPosNeg * numPosNeg)) / num;
				num = 0;
				numPosPos = 0;
				numPosNeg = 0;
				posposDocs.clear();
				posnegDocs.clear();
				numPosFeatures = 0;
			}

			if (numNegFeatures > 0) {

				num = numNegFeatures;
				numPos = (int) (((double) numPos) / numPosWords * avgNumWords);
				numNeg = (int) (((double) numNeg) / numNegWords * avgNumWords);
				System.out.println("neg[" + numPos + ":" + numNeg + ":" + num
						+ "]");
				a += ((double) (numPos * numPos)) / num;
				b += ((double) (numPos * numNeg)) / num;
				c += ((double) (numNeg * numNeg)) / num;
				num = 0;
				negnegDocs.clear();
				negposDocs.clear();
				numNegFeatures = 0;
			}

			numNeg = 0;
			numPos = 0;

			while (next < indexes.length && sortedDF[next] > thirdThreshold) {

				if (pos.contains(indexes[next])) {
					int[] nextAttOdds = odds[indexes[next]];

					numPosPos += nextAttOdds[0];
					numPosNeg += nextAttOdds[1];

					numPosFeatures++;

				} else if (neg.contains(indexes[next])) {
					int[] nextAttOdds = odds[indexes[next]];

					numPos += nextAttOdds[0];
					numNeg += nextAttOdds[1];

					numNegFeatures++;
				}
				next++;
			}

			if (numPosFeatures > 0) {
				num = numPosFeatures;
				numPosPos = (int) (((double) numPosPos) / numPosWords * avgNumWords);
				numPosNeg = (int) (((double) numPosNeg) / numNegWords * avgNumWords);
				System.out.println("pos[" + numPosPos + ":" + numPosNeg + ":"
						+ num + "]");
				a += ((double) (numPosPos * numPosPos)) / num;
				b += ((double) (numPosPos * numPosNeg)) / num;
				c += ((double) (numPosNeg * numPosNeg)) / num;
				num = 0;
				numPosPos = 0;
				numPosNeg = 0;
				posposDocs.clear();
				posnegDocs.clear();
				numPosFeatures = 0;
			}

			if (numNegFeatures > 0) {

				num = numNegFeatures;
				numPos = (int) (((double) numPos) / numPosWords * avgNumWords);
				numNeg = (int) (((double) numNeg) / numNegWords * avgNumWords);
				System.out.println("neg[" + numPos + ":" + numNeg + ":" + num
						+ "]");
				a += ((double) (numPos * numPos)) / num;
				b += ((double) (numPos * numNeg)) / num;
				c += ((double) (numNeg * numNeg)) / num;
				num = 0;
				negnegDocs.clear();
				negposDocs.clear();
				numNegFeatures = 0;
			}

			numNeg = 0;
			numPos = 0;
			// After the third band, next sits on an attribute whose df equals the smallest df, so
			// no band loop can take it; this increment steps over it so the outer loop advances.
			next++;
		}

		// Sums the odds of every irr attribute whose df is not below the smallest df. numPosPos
		// and numPosNeg are zero on entry, since every pos branch clears them.
		for (int i = 0; i < indexes.length; i++) {
			if (irr.contains(indexes[i]) && !(sortedDF[i] < thirdThreshold)) {
				next = indexes[i];
				int[] nextAttOdds = odds[next];

				numPosPos += nextAttOdds[0];
				numPosNeg += nextAttOdds[1];
			}
		}
		// Adds one more term only when those irr attributes have positive counts, scaled as in the
		// bands but divided by the full irr count.
		if (numPosPos > 0) {
			num = irr.size();
			numPosPos = (int) (((double) numPosPos) / numPosWords * avgNumWords);
			numPosNeg = (int) (((double) numPosNeg) / numNegWords * avgNumWords);
			System.out.println("irr[" + numPosPos + ":" + numPosNeg + ":" + num
					+ "]");
			a += ((double) (numPosPos * numPosPos)) / num;
			b += ((double) (numPosPos * numPosNeg)) / num;
			c += ((double) (numPosNeg * numPosNeg)) / num;
			num = 0;
			numPosPos = 0;
			numPosNeg = 0;
		}

		// With n = 99, Rsquared = 16, a = 4, b = 1, c = 3, C = 1 and sumXi = 5, the sum is 0.32 ×
		// 9/11 ≈ 0.262 plus 16 × 5/100 = 0.8, about 1.06. When a·c equals b², the first term
		// divides by zero and becomes infinite or NaN.
		double exError = 2.0d * Rsquared / (exampleSet.size() + 1)
				* ((a + 2.0d * b + c) / (a * c - b * b)) + C
				* Rsquared * sumXi / (exampleSet.size() + 1);

		System.out.println("Expected Error: " + exError);
		System.out.println("R*R: " + Rsquared);
		System.out.println("Sum of xis: " + sumXi);
		System.out
				.println("Lower Bound on margin: " + (a * c - b * b)
						/ (a + 2.0d * b + c));
		System.out.println("margin^2: " + margin * margin);

		Attribute att1 = AttributeFactory.createAttribute("ExpectedError", Ontology.NUMERICAL);
		Attribute att2 = AttributeFactory.createAttribute("RSquare", Ontology.NUMERICAL);
		Attribute att3 = AttributeFactory.createAttribute("HingeLoss", Ontology.NUMERICAL);
		Attribute att4 = AttributeFactory.createAttribute("LowerBoundOnMargin2", Ontology.NUMERICAL);
		Attribute att5 = AttributeFactory.createAttribute("Margin", Ontology.NUMERICAL);

		// The row holds six values, with the sixth fixed at 0.0 and 5 passed alongside to
		// createExampleSet; the renames below expect columns named att1 to att5. data[0][3] is the
		// reciprocal of the printed lower bound, and data[0][4] = 1/margin² equals sumWeights (25
		// for weights 3 and 4).
		double[][] data = new double[1][6];
		data[0][0] = exError;
		data[0][1] = Rsquared;
		data[0][2] = sumXi;
		data[0][3] = (a + 2.0d * b + c) / (a * c - b * b);
		data[0][4] = 1.0d / (margin * margin);
		data[0][5] = 0.0;

		ExampleSet result = ExampleSetFactory.createExampleSet(data, 5);
		result.getAttributes().get("att1").setName("ExpectedError");
		result.getAttributes().get("att2").setName("RSquare");
		result.getAttributes().get("att3").setName("HingeLoss");
		result.getAttributes().get("att4").setName("UpperBoundOnMargin");
		result.getAttributes().get("att5").setName("Margin");

		exampleSetOutput.deliver(result);
		modelOutput.deliver(model);

	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Declares c as a double in [0, Double.MAX_VALUE] with default 1, and doWork parses it
		// back from its string form.
		ParameterType type = new ParameterTypeDouble(
				PARAMETER_C,
				"The trade off parameter used in svm training before.", 0,
				Double.MAX_VALUE, 1d);
		types.add(type);
		return types;
	}

	/**
	 * Sorts index positions, not values, by the double array it holds; the array is kept by
	 * reference, so changing it during a sort would change the ordering.
	 */
	public class ArrayIndexComparator implements Comparator<Integer> {
		private final double[] array;

		public ArrayIndexComparator(double[] array) {
			this.array = array;
		}

		/**
		 * Returns the boxed positions 0 to n-1, the form that Arrays.sort with a Comparator needs.
		 */
		public Integer[] createIndexArray() {
			Integer[] indexes = new Integer[array.length];
			for (int i = 0; i < array.length; i++) {
				indexes[i] = i; // Autoboxing
			}
			return indexes;
		}

		@Override
		public int compare(Integer index1, Integer index2) {

			// Autounbox from Integer to int to use as array indexes (reversed
			// order to sort descending)
			return Double.compare(array[index2], array[index1]);
		}
	}

	/**
	 * Orders boxed doubles descending; under Double.compare, NaN counts as largest and comes
	 * first, and 0.0 comes before -0.0.
	 */
	public class ArrayComparator implements Comparator<Double> {
		@Override
		public int compare(Double index1, Double index2) {

			// reversed order to sort descending
			return Double.compare(index2, index1);
		}
	}

}
