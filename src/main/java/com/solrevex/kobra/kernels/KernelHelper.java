/*
 * Carries the n by n array K that doWork allocates and reads.
 */
package com.solrevex.kobra.kernels;

class KernelHelper
{
	double[][] K = null;
}
