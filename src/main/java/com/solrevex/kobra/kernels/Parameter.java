package com.solrevex.kobra.kernels;

/**
 * Shared settings read directly by the kernels and threads.
 */
public class Parameter {
    
    /**
     * Gamma parameter of the kernels
     */
    public double gamma=0.1;
    
    /**
     * Lambda decay parameter of the kernels
     */
    public double lambda=1.0;
}
