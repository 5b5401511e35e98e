/*
 * Reads a matrix from the first example set, adjusts it by row averages and a grand mean,
 * eigen-decomposes it, and rebuilds it from the first numComponents eigenpairs as V * D1 * V'
 * (output 1). The second set, minus its last example, forms Kt. Kt is projected as (V V' Kt)' for
 * output 2 and turned into Kt' V inv(D1) V' Kt for output 3. Output 4 pairs the ids remembered
 * from the second set with the diagonal of that last matrix. The second input is read only after
 * the first has been decomposed.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.ExampleSetFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class KernelPCA extends Operator {
	private final InputPort input = getInputPorts().createPort("example set 1");
	private final InputPort input2 = getInputPorts().createPort("example set 2");
	private final OutputPort output = getOutputPorts().createPort("out example set 1");
	private final OutputPort output2 = getOutputPorts().createPort("out example set 2");
	private final OutputPort output3 = getOutputPorts().createPort("out example set 3");
	private final OutputPort output4 = getOutputPorts().createPort("out example set 4");

	/**
	 * Replaced on every doWork run by parameter c after clamping.
	 */
	int numComponents = 1;

	/** The parameter name for the number of components. */
	public static final String PARAMETER_C = "c";
	
	public KernelPCA(OperatorDescription description) {
		super(description);
		// The anonymous subclass only delegates to super, so it acts as a plain GenerateNewMDRule
		// for the first output port; the other three ports get no rule here.
		GenerateNewMDRule n = new GenerateNewMDRule(output, ExampleSet.class) {

			@Override
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				return super.modifyMetaData(unmodifiedMetaData);
			}

		};
		getTransformer().addRule(n);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = (ExampleSet) input.getData(ExampleSet.class);

		int numRows = exampleSet.size();
		// The adjustment below indexes rAvg, sized numRows, by column as well, so the input is
		// expected to be square, with as many attributes as examples.
		int numCols = exampleSet.getAttributes().size();

		RealMatrix K = null;

				double[][] k = new double[numRows][numCols];
				
				double[] trainIds = new double[numRows];
				
				for (int i=0; i<exampleSet.size(); i++) {
					Example ex = exampleSet.getExample(i);
					Attributes attr = ex.getAttributes();
					trainIds[i] = ex.getId();
					
					int j = 0;
					for (Attribute att : attr) {
						k[i][j] = ex.getValue(att);
						j++;
					}
				}

		// Calculate mean row
				double[] rAvg = new double[numRows];
				// rAvg[i] first holds the plain sum of row i.
				for (int i = 0; i < numRows; i++) {
					for (int j = 0; j < numCols; j++) {
						rAvg[i] += k[i][j];
					}
				}

				// Calculate total mean
				double avg = 0.0D;
				// avg collects all entries before each rAvg[i] becomes its row sum over numRows;
				// for [[1,2],[3,4]], row sums 3 and 7 give rAvg 1.5 and 3.5 and avg 10/4 = 2.5.
				for (int i = 0; i < numRows; i++) {
					avg += rAvg[i];
					rAvg[i] /= numRows;
				}
				avg /= numRows * numCols;

				// Modify the kernel matrix
				for (int i = 0; i < numRows; i++) {
					for (int j = 0; j < numCols; j++) {
						// With that 2x2 example, entry (0,0) becomes 1 - 1.5 - 1.5 + 2.5 = 0.5 and
						// (0,1) becomes 2 - 1.5 - 3.5 + 2.5 = -0.5.
						k[i][j] = (k[i][j] - rAvg[i] - rAvg[j] + avg);
					}

				}
			K = new Array2DRowRealMatrix(k);

		// The component count is read as an integer string. It is clamped to numRows - 1, since
		// centring leaves at most that many nonzero eigenvalues for the inverse below.
		numComponents = Math.min(Integer.parseInt(getParameter("c")), numRows - 1);

		EigenDecomposition eig = new EigenDecomposition(K);

		// getSubMatrix bounds are inclusive, hence the -1: c = 3 keeps rows and columns 0 to 2 of
		// D. With a single training row the clamp gives 0 and an end index of -1, which
		// getSubMatrix rejects.
		RealMatrix D1 = eig.getD().getSubMatrix(0, numComponents - 1, 0, numComponents - 1);

		// All rows are kept, and only the first numComponents eigenvector columns.
		RealMatrix V = eig.getV().getSubMatrix(0, numRows - 1, 0, numComponents -1);

		RealMatrix VT = V.transpose();
		
		// numRows by numRows rebuild of K from the kept eigenpairs alone.
		RealMatrix KNew = V.multiply(D1).multiply(VT);

		// Now process the test set; its last example is read separately
		exampleSet = (ExampleSet) input2.getData(ExampleSet.class);

		// numRows and numCols now describe the second set.
		numRows = exampleSet.size();
		numCols = exampleSet.getAttributes().size();

		RealMatrix Kt = null;

		// The product V V' Kt needs this set to have as many attributes as the first set has
		// examples.
		double[][] kt = new double[numRows-1][numCols];
		double[] d = new double[numCols];

		double[] testIds = new double[numRows];
		
		// Only the first numRows-1 ids are stored; the last slot of testIds keeps 0.
		for (int i = 0; i < exampleSet.size()-1; i++) {
			Example ex = exampleSet.getExample(i);
			Attributes attr = ex.getAttributes();
			testIds[i] = ex.getId(); //memorize testIds
			
			int j = 0;              
			for (Attribute att: attr) {
				kt[i][j] = ex.getValue(att);
				j++;
			}
		}
		
		int i = exampleSet.size()-1;
		Example ex = exampleSet.getExample(i);
		Attributes attr = ex.getAttributes();
		
		int j = 0;
		for (Attribute att: attr) {
			d[j] = ex.getValue(att);
			j++;
		}
		
		// Transposing makes each example of the second set a column, so Kt is numCols by
		// numRows-1.
		Kt = new Array2DRowRealMatrix(kt).transpose();


		
		// V V' projects each column onto the kept eigenvectors; the transpose gives output 2 one
		// row per example.
		RealMatrix Ktnew = V.multiply(VT).multiply(Kt).transpose();

		D1.getData();
		
		// calculating Kt' * V * inv(D) * V' * Kt
		RealMatrix Kttnew = null;
		// MatrixUtils.inverse throws for a singular D1, such as one holding a zero eigenvalue; the
		// result is square with one row and column per stored example.
		Kttnew = Kt.transpose().multiply(V).multiply(MatrixUtils.inverse(D1)).multiply(V.transpose()).multiply(Kt);

		double[][] knew = KNew.getData();
		ExampleSet result = ExampleSetFactory.createExampleSet(knew, null);
		output.deliver(result);

		double[][] ktnew = Ktnew.getData();
		ExampleSet result2 = ExampleSetFactory.createExampleSet(ktnew, null);
		output2.deliver(result2);

	
		double[][] kttnew = Kttnew.getData();
		ExampleSet result3 = ExampleSetFactory.createExampleSet(kttnew, null);
		output3.deliver(result3);

		
		// Sized numRows, but the loop fills only kttnew.length = numRows-1 rows, so the last row
		// stays 0, 0; column 0 holds the id and column 1 the diagonal entry.
		double[][] dists = new double[numRows][2];
		
		for (int l=0; l<kttnew.length; l++) {
			dists[l][0] = testIds[l];
			dists[l][1] = kttnew[l][l];
			
		}
		
		ExampleSet result4 = ExampleSetFactory.createExampleSet(dists, null);
		output4.deliver(result4);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		// Defaults to 10 with a minimum of 1; doWork reads it back as a string and caps it at
		// numRows - 1.
		ParameterType type = new ParameterTypeInt(PARAMETER_C, "The number of components.", 1, Integer.MAX_VALUE, 10);
		types.add(type);
		
		return types;
	}

}
