package com.solrevex.kobra.kernels;

public interface KernelInterface<T> {

	/**
	 * Accessor declared by every kernel; KernelCollins returns 0.
	 */
	double getK();

	/**
	 * Computes kernel-evaluations K(x_i,y_j) for every x_i in iterX and
	 * every y_j in iterY, and returns their combined value
	 */
	public double sumKernel(T[] iterX, T[] iterY);

	/**
	 * Computes kernel-evaluation K(x,y)
	 */
	public double unnormalizedKernel(T a, T b);

	/**
	 * Computes normalized kernel-evaluation K(x,y)
	 */
	public double normalizedKernel(T a, T b);
}
