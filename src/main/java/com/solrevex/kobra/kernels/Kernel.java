/*
 * Base for the kernels: holds the Parameter and derives normalizedKernel as
 * k(a,b)/sqrt(k(a,a)·k(b,b)); sumKernel averages normalized values over all nX·nY pairs, adding 0
 * for NaN pairs but still counting them.
 */
package com.solrevex.kobra.kernels;

public abstract class Kernel<T> implements KernelInterface<T> {
	Parameter para = null;
	public void setParameter(Parameter p)
	{
		para = p;
	}

	public Kernel(Parameter p)
	{
		para = p;
	}

	@Override
	public double normalizedKernel(T a, T b) {
		double k1 = unnormalizedKernel(a,a);
		double k2 = unnormalizedKernel(b,b);

		double normTerm = Math.sqrt(k1*k2);
		return (unnormalizedKernel(a,b)/normTerm);
	}

	@Override
	public double sumKernel(T[] iterX, T[] iterY) {
		int nX = iterX.length;
		int nY = iterY.length;
		double tmp = 0;
		double out = 0;
		for (int i=0;i<nX;i++)
		{
			for (int j=0;j<nY;j++)
			{
				tmp = normalizedKernel(iterX[i], iterY[j]);
				if (!Double.isNaN(tmp))
					out += tmp;
			}
		}
		return ((out)/((double)(nX*nY)));
	}




}
