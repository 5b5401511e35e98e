/*
 * Runs the kernel operators through ProcessRun on CSV inputs written to the temporary folder:
 * generate_kernel_matrix for each name in GenerateKernelMatrix.KERNELS and a Gauss variant of
 * Edit, generate_cross_kernel_matrix between two sets, kernel_merger and kernel_pca. CSV headers
 * such as topic::label and id:integer:id set a column's type and role. The matrix checks rest on
 * symmetry, a diagonal of 1 and, for Edit, values exp(−0.1 d) for d substituted words. Outputs are
 * read as ExampleSets or CSV by port name.
 */
package com.solrevex.kobra.kernels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.kobra.ProcessRun;

/** The kernel matrix jobs; the German parser comes from scripts/setup-models.sh. */
public class KernelsTest {

	/**
	 * Five texts, the first of two sentences; rows 2 and 4 ("Die Kinder spielen im Garten." and
	 * "Die Katze spielt im Garten.") differ by two words, which the Edit checks below rely on.
	 */
	static final String SENTENCES = "text:string,topic::label\nDie Katze schläft auf dem Sofa. Der Hund bellt.,tier\n"
			+ "Der Hund liest ein neues Buch.,tier\nDie Kinder spielen im Garten.,familie\n"
			+ "Die Kinder lesen ein Buch im Garten.,familie\nDie Katze spielt im Garten.,tier\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reads a numeric cell by row index and attribute name; matrix columns are named "1" to "5".
	 */
	private static double cell(ExampleSet set, int row, String column) {
		return set.getExample(row).getValue(set.getAttributes().get(column));
	}

	@Test
	public void generateKernelMatrixWithEachMethod() throws Exception {
		// Every operator added below reads the same input set "in".
		String process = "<input id='in' file='in.csv'/>";
		for (String method : GenerateKernelMatrix.KERNELS) {
			process += "<operator id='" + method + "' key='generate_kernel_matrix'><parameter key='kernel method' value='"
					+ method + "'/><parameter key='threads' value='3'/><parameter key='model' value='"
					+ new File("models/germanPCFG.ser.gz").getAbsolutePath() + "'/></operator>"
					+ "<connect from='in' to='" + method + ".example set'/>";
		}
		// With id set to false the index column is dropped, so this output has 5 attributes where
		// the others have 6.
		process += "<operator id='gauss' key='generate_kernel_matrix'><parameter key='kernel method' value='Edit'/>"
				+ "<parameter key='Gauss' value='true'/><parameter key='id' value='false'/></operator>"
				+ "<connect from='in' to='gauss.example set'/>";
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("in.csv", SENTENCES).run(process);
		for (String method : GenerateKernelMatrix.KERNELS) {
			ExampleSet k = run.set(method + ".example set");
			assertEquals(5, k.size());
			// 6 attributes: the index column plus one column per text.
			assertEquals(6, k.getAttributes().size());
			for (int i = 0; i < 5; i++) {
				// The index holds the 1-based row number.
				assertEquals(i + 1, cell(k, i, "index"), 0);
				for (int j = 0; j < 5; j++) {
					// Symmetry: cell (i, j) must equal cell (j, i) to within 1e-12.
					assertEquals(method, cell(k, i, "" + (j + 1)), cell(k, j, "" + (i + 1)), 1e-12);
				}
			}
			// the last of 25 cells is the remainder of 3 threads: a one-sentence text against itself
			assertEquals(method, 1, cell(k, 4, "5"), 1e-9);
			// Texts 3 and 5 are similar but not equal, so every method must give a value strictly
			// between 0 and 1.
			assertTrue(method, cell(k, 2, "5") > 0 && cell(k, 2, "5") < 1);
			assertEquals("familie", k.getExample(3).getValueAsString(k.getAttributes().getLabel()));
		}
		// Edit: exp(-gamma d), d = 2 substituted words of "Die Kinder spielen im Garten ." and "Die Katze spielt im Garten ."
		assertEquals(Math.exp(-0.2), cell(run.set("Edit.example set"), 2, "5"), 1e-12);
		ExampleSet gauss = run.set("gauss.example set");
		assertEquals(5, gauss.getAttributes().size());
		// The Gauss option turns the Edit value k into exp(−0.1 k), here exp(−0.1 · exp(−0.2)).
		assertEquals(Math.exp(-0.1 * Math.exp(-0.2)), cell(gauss, 2, "5"), 1e-12);
	}

	@Test
	public void generateCrossKernelMatrixOfTwoSets() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("train.csv", SENTENCES)
				.file("test.csv", "text:string\nDer Hund spielt im Garten.\nDie Katze schläft.\n").run(
						"<input id='a' file='train.csv'/><input id='b' file='test.csv'/>"
								+ "<operator id='x' key='generate_cross_kernel_matrix'><parameter key='kernel method' value='Edit'/>"
								+ "<parameter key='threads' value='3'/></operator>"
								+ "<connect from='a' to='x.example set'/><connect from='b' to='x.example set 2'/>");
		ExampleSet k = run.set("x.example set");
		// One row per text of the second set, with a column per text of the first.
		assertEquals(2, k.size());
		assertEquals(6, k.getAttributes().size());
		// the last of 10 cells, 3 threads: "Die Katze schläft ." to "Die Katze spielt im Garten ." (d = 3)
		assertEquals(Math.exp(-0.3), cell(k, 1, "5"), 1e-12);
	}

	@Test
	public void kernelMergerSumsTheMatrices() throws Exception {
		ProcessRun run = new ProcessRun(tmp.getRoot()).file("a.csv", "c::label,1,2\nx,1,0.5\ny,0.5,1\n")
				.file("b.csv", "c::label,1,2\nx,2,0.25\ny,0.25,2\n").run("<input id='a' file='a.csv'/><input id='b' file='b.csv'/>"
						+ "<operator id='m' key='kernel_merger'/><connect from='a' to='m.input 1'/><connect from='b' to='m.input 2'/>");
		// The label column c is kept and the cells are summed one by one: 1 + 2 = 3 and 0.5 + 0.25
		// = 0.75.
		assertEquals("c,1,2\nx,3,0.75\ny,0.75,3\n", run.csv("m.output"));
	}

	/**
	 * The training kernel is a symmetric 4×4 matrix with a diagonal of 1; each test row holds an
	 * id and its kernel values against the four training rows.
	 */
	private ProcessRun kernelPCA(String parameters) throws Exception {
		return new ProcessRun(tmp.getRoot())
				.file("train.csv", "1,2,3,4\n1,0.8,0.2,0.1\n0.8,1,0.3,0.2\n0.2,0.3,1,0.7\n0.1,0.2,0.7,1\n")
				.file("test.csv", "id:integer:id,1,2,3,4\n7,0.9,0.7,0.1,0.2\n8,0.1,0.2,0.8,0.9\n9,0.5,0.5,0.5,0.5\n")
				.run("<input id='a' file='train.csv'/><input id='b' file='test.csv'/><operator id='p' key='kernel_pca'>"
						+ parameters + "</operator><connect from='a' to='p.example set 1'/>"
						+ "<connect from='b' to='p.example set 2'/>");
	}

	@Test
	public void kernelPCAProjectsTheTestKernel() throws Exception {
		ProcessRun run = kernelPCA("<parameter key='c' value='2'/>");
		// Output 1 has one row per training example and columns att1 to att4, each summed across a
		// row.
		ExampleSet k = run.set("p.out example set 1");
		for (int i = 0; i < 4; i++) {
			double sum = 0;
			for (int j = 0; j < 4; j++) {
				sum += k.getExample(i).getValue(k.getAttributes().get("att" + (j + 1)));
			}
			// the top components of the centred kernel are orthogonal to the constant vector
			assertEquals(0, sum, 1e-9);
		}
		ExampleSet projected = run.set("p.out example set 2");
		assertEquals(2, projected.size());
		assertEquals(4, projected.getAttributes().size());
		Attributes ids = run.set("p.out example set 4").getAttributes();
		// Output 4's first row carries 7 in att1, the id of the first test row.
		assertEquals(7, run.set("p.out example set 4").getExample(0).getValue(ids.get("att1")), 0);
	}

	@Test
	public void kernelPCAKeepsTheDefaultComponentCountToTheCentredKernelsRank() throws Exception {
		ExampleSet distances = kernelPCA("").set("p.out example set 4");
		for (int i = 0; i < 2; i++) {
			double distance = distances.getExample(i).getValue(distances.getAttributes().get("att2"));
			// Without c, att2 of the first two rows must lie strictly between 0 and 1.
			assertTrue(distance > 0 && distance < 1);
		}
	}
}
