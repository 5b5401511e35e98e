package com.solrevex.kobra.data;

/**
 * A matrix in compressed-column form: the non-zero values column by column, the row index of each,
 * and for each column the position of its first value (one more pointer ends the last column).
 */
public class CCSMatrix {

	public int[] columnPointers;
	public int[] rowIndices;
	public double[] values;

	public static CCSMatrix from2DArray(double[][] matrix) {
		int rows = matrix.length;
		int cols = rows == 0 ? 0 : matrix[0].length;
		int nonZero = 0;
		// Counts the non-zeros first so the arrays get their exact size. Every row must be at
		// least as long as the first row.
		for (double[] row : matrix)
			for (double v : row)
				if (v != 0)
					nonZero++;
		CCSMatrix m = new CCSMatrix();
		m.columnPointers = new int[cols + 1];
		m.rowIndices = new int[nonZero];
		m.values = new double[nonZero];
		int next = 0;
		for (int j = 0; j < cols; j++) {
			m.columnPointers[j] = next;
			for (int i = 0; i < rows; i++) {
				if (matrix[i][j] != 0) {
					m.rowIndices[next] = i;
					m.values[next] = matrix[i][j];
					next++;
				}
			}
		}
		// Example: {{1,0},{2,3}} gives columnPointers {0,2,3}, rowIndices {0,1,1}, values {1,2,3}.
		m.columnPointers[cols] = next;
		return m;
	}
}
