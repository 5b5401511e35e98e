package com.solrevex.kobra.structural;

import cc.mallet.optimize.Optimizable;

  /**
   * Conditional maximum-entropy objective over grouped feature rows. Each group is the row range
   * idx[i] to idx[i+1] of data, and the score of a row is the dot product of parameters with that
   * row. getValue returns the log-likelihood, which the optimizer maximizes.
   */
  public class MaxEntOptimizer  implements Optimizable.ByGradientValue {


    int numParas = 0;
    public MaxEntOptimizer(int size) {
      // The parameter count is fixed here and must match the row width of data, because every loop
      // indexes parameters by the feature position k.
      this.numParas = size;
      parameters = new double[size];
      // Weights start uniformly in [-0.1, 0.1), so two runs on the same data can start from
      // different points.
      for (int i = 0; i < size; i++)
        parameters[i] = 0.2*Math.random()- 0.1;
    }

    /**
     * Must be set before getValue, getValueGradient or getProbs is called; these fields stay null
     * until then.
     */
    double[][] data = (double[][]) null;
    /**
     * Group start offsets in ascending order. The last entry closes the final group, so
     * idx.length-1 groups are visited, and a row at index idx[i+1] is never part of group i.
     */
    int[] idx = null;
    int[] trues = null;
    
    /**
     * @see cc.mallet.optimize.Optimizable#getNumParameters()
     */
    public int getNumParameters() {
      return numParas;
    }

    /**
     * @see cc.mallet.optimize.Optimizable#getParameters(double[])
     */
    public void getParameters(double[] buffer) {
      if (buffer != null && parameters != null)
        System.arraycopy(parameters, 0, buffer, 0, Math.min(parameters.length, buffer.length));
    }

    /***
     * @see cc.mallet.optimize.Optimizable#getParameter(int)
     */
    public double getParameter(int index) {
      return parameters[index];
    }

    /**
     * @see cc.mallet.optimize.Optimizable#setParameters(double[])
     */
    public void setParameters(double[] params) {
      // The caller's array is kept rather than copied, so later writes to it change the model.
      parameters = params;
    }

    /**
     * @see cc.mallet.optimize.Optimizable#setParameter(int, double)
     */
    public void setParameter(int index, double value) {
      parameters[index] = value;
    }
    
    /**
     * For every b, the true row's feature is taken to be the first row of its group, and its model
     * expectation is the sum of softmax(score_j) * f_j[b].
     */
    public void getValueGradient (double[] buffer) {
      for (int b = 0; b < buffer.length; b++)
        buffer[b] = 0;
      
      // features
      for (int b = 0; b < buffer.length; b++) {        
        // one summand per sample
        for (int i = 0; i < idx.length-1; i++) {          
          // class features          
            buffer[b] += data[idx[i]][b];
          
          // probability features
          double N = 0; 
          // for each feature vector per sample calculate the probability
          for (int j = idx[i]; j < idx[i+1]; j++ ) {
            double[] f = data[j];
            double tmp = 0.;
            for (int k = 0; k < f.length; k++) {
              // Scores are recomputed inside the loop over b, so one call costs about features^2 *
              // rows multiplications.
              tmp += parameters[k]*f[k];
            }           
            // Math.exp overflows to Infinity once a score exceeds about 709, and then the ratio
            // becomes NaN.
            N+=Math.exp(tmp);
          }
          
          for (int j = idx[i]; j < idx[i+1]; j++ ) {
            double[] f = data[j];
            double tmp = 0.;
            for (int k = 0; k < f.length; k++) {
              tmp += parameters[k]*f[k];
            }           
            buffer[b]-= Math.exp(tmp)/N*f[b];
          }
        }
      }
    }
    
    double[] parameters = null;
    public double[] p = null;
    
    /**
     * Returns log-probabilities, score - log(N), indexed by row and stored in the public field p.
     * Rows outside every idx range stay 0.
     */
    public double[] getProbs () {
      p = new double[data.length];
      for (int i = 0; i < idx.length-1; i++) { 
        
        double N= 0;
        for (int j = idx[i]; j < idx[i+1]; j++ ) {
          double[] f = data[j];
          double tmp = 0.;
          for (int k = 0; k < f.length; k++) {
            tmp += parameters[k]*f[k];
          }         
          N+=Math.exp(tmp);
        }

        for (int j = idx[i]; j < idx[i+1]; j++ ) {
          double[] f = data[j];
          double tmp = 0.;
          for (int k = 0; k < f.length; k++) {
            tmp += parameters[k]*f[k];
          }     
          // Example: two rows with scores 0 and 0 give N=2, so each row gets -log 2 ≈ -0.693.
          p[j] = (tmp-Math.log(N));
        }
      }
      return p;
    }
    
    /**
     * Works on arbitrary data and offsets with the current parameters, and returns per-row softmax
     * probabilities that sum to 1 within each group.
     */
    public double[] getProbs (double[][] data, int[] idx) {
      double[] p = new double[data.length];
      for (int i = 0; i < idx.length-1; i++) { 
        
        double N= 0;
        // normalizer over all entries of this group
        for (int j = idx[i]; j < idx[i+1]; j++ ) {
          double[] f = data[j];
          double tmp = 0.;
          for (int k = 0; k < f.length; k++) {
            tmp += parameters[k]*f[k];
          }         
          N+=Math.exp(tmp);
        }
        double sum= 0.;
        for (int j = idx[i]; j < idx[i+1]; j++ ) {
          double[] f = data[j];
          double tmp = 0.;
          for (int k = 0; k < f.length; k++) {
            tmp += parameters[k]*f[k];
          }     
          // exp(tmp - log N) equals exp(tmp)/N. The extra renormalization that follows only
          // corrects rounding, and it divides by zero if N underflows to 0.
          p[j] = Math.exp(tmp-Math.log(N));
          sum += p[j];
        }
        for (int j = idx[i]; j < idx[i+1]; j++ ) {
          p[j] /= sum;
        }
        
      }
      
      return p;
    }

    /**
     * Always returns 0, whatever the input.
     */
    public double getProp (double[] f) {
      double res = 0;
      return res;
    }

    //LL
    public double getValue() {
      double res= 0;
      // sum over all groups
      for (int i = 0; i < idx.length-1; i++) { 
        
        double N= 0;
        // normalizer over all entries of this group
        for (int j = idx[i]; j < idx[i+1]; j++ ) {
          double[] f = data[j];
          double tmp = 0.;
          for (int k = 0; k < f.length; k++) {
            tmp += parameters[k]*f[k];
          }         
          N+=Math.exp(tmp);
        }

        // first feature f(x-true) log-form! 
        for (int j = idx[i]; j < idx[i]+1; j++ ) {
          double[] f = data[j];
          double tmp = 0.;
          for (int k = 0; k < f.length; k++) {
            tmp += parameters[k]*f[k];
          }         
          // Adds the log-softmax of the first row, so each group adds a value of at most 0 and the
          // total res is at most 0.
          res += (tmp-Math.log(N));

        }
      }

      return res;
    }
    

}
