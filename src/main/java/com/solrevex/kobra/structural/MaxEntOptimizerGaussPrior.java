package com.solrevex.kobra.structural;

/**
 * Variant that uses explicit true-row indices (trues) instead of the first row of each group, adds
 * a Gaussian prior with standard deviation sigma, and divides both value and gradient by the
 * number of true rows. As in the base class, the signs are for maximization.
 */
public class MaxEntOptimizerGaussPrior extends MaxEntOptimizer {
  
  public MaxEntOptimizerGaussPrior(int size) {
    super(size);
  }
  
  /**
   * The operator overwrites this with its "gamma" parameter. A value of 0 makes the prior terms
   * divide by zero.
   */
  double sigma = 1;
  
  public void getValueGradient (double[] buffer) {
    for (int j= 0; j < numParas; j++) {
      // The prior's gradient is the derivative of -w^2/(2 sigma^2); it also zeroes the buffer
      // before the sums are added.
      buffer[j] = - parameters[j]/(sigma*sigma);
    }
    
    // features
    for (int b = 0; b < buffer.length; b++) {        
      // one summand per true row, over the rows of its group g
      for (int t = 0, g = 0; t < trues.length; t++) {          
        while (idx[g+1] <= trues[t]) g++;
        double N = 0; 

        // class features          
        buffer[b] += data[trues[t]][b];

        // probability features
        // for each feature vector per sample calculate the probability
        double tt= 0;
        for (int j = idx[g]; j < idx[g+1]; j++ ) {
          double[] f = data[j];
          double tmp = 0.;
          for (int k = 0; k < f.length; k++) {
            tmp += parameters[k]*f[k];
          }           
          N+=Math.exp(tmp);
        }

        for (int j = idx[g]; j < idx[g+1]; j++ ) {
          double[] f = data[j];
          double tmp = 0.;
          for (int k = 0; k < f.length; k++) {
            tmp += parameters[k]*f[k];
          }           
          tt+= Math.exp(tmp)/N*f[b];
        }
        buffer[b] -= tt;

        
      }
    }
    for (int b = 0; b < buffer.length; b++) {        
      // Averaged over the number of true rows, consistent with getValue; this also scales the
      // prior term.
      buffer[b] /= trues.length;
    }
  }
  
  public double getValue() {
    double res= 0;
    double gauss= 0;
    //add gauss
    for (int j= 0; j < numParas; j++) {
      // log of an unnormalized Gaussian density; the constant term is dropped because it does not
      // change the optimum.
      gauss  += - Math.pow(parameters[j],2)/(2*sigma*sigma);  
    }
    
    // sum over all true rows, each with the group g that holds it
    for (int t = 0, g = 0; t < trues.length; t++) { 
      while (idx[g+1] <= trues[t]) g++;
      double N= 0;
      // normalizer over all entries of this group
      for (int j = idx[g]; j < idx[g+1]; j++ ) {
        double[] f = data[j];
        double tmp = 0.;
        for (int k = 0; k < f.length; k++) {
          tmp += parameters[k]*f[k];
        }         
        N+=Math.exp(tmp);
      }

      // true feature vector f(x-true) log-form! 
      double[] f = data[trues[t]];
      double tmp = 0.;
      for (int k = 0; k < f.length; k++) {
        tmp += parameters[k]*f[k];
      }         
      res += (tmp-Math.log(N));
    }

    // The positive penalized log-likelihood per true row.
    return (res+gauss)/trues.length;
  }
  
}
