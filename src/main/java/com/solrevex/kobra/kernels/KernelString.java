/*
 * Adapts Weka's StringKernel to Kernel<String>. The constructor configures and builds the Weka
 * kernel once, and both kernel methods hand the two strings to it as character arrays.
 */
package com.solrevex.kobra.kernels;

import java.util.ArrayList;

import weka.classifiers.functions.supportVector.StringKernel;
import weka.core.Attribute;
import weka.core.Instances;
import weka.core.SelectedTag;

public class KernelString extends Kernel<String>{
    StringKernel ks = null;
    
     @Override
    public double unnormalizedKernel(String a, String b) {
        return ks.unnormalizedKernel(a.toCharArray(),b.toCharArray());
    }
    
    @Override
    public double normalizedKernel(String a, String b){
        return ks.normalizedKernel(a.toCharArray(),b.toCharArray());
    }
    
    public KernelString(Parameter p){
        super(p);
      try {
            ArrayList<Attribute> atts = new ArrayList<Attribute>(2);
            
            // create nominal attribute "class"
            ArrayList<String> classVal = new ArrayList<>();
            classVal.add("A");
            classVal.add("B");
            // buildKernel needs a dataset layout, so an empty dataset is made only for it: a
            // string attribute (null value list) and a two-valued nominal class.
            atts.add(new Attribute("content",(ArrayList< String>)null));
            atts.add(new Attribute("@@class@@",classVal));
             
            //generate a sample structure
            Instances dataRaw = new Instances("TestInstances", atts, 0);
            
            ks = new StringKernel();
            ks.setChecksTurnedOff(true);
            
            ks.setPruningMethod(new SelectedTag(1, StringKernel.TAGS_PRUNING));
            ks.setUseNormalization(true);
            ks.setChecksTurnedOff(true);
          ks.setLambda(p.lambda);        
                        
           ks.buildKernel(dataRaw);
        

      } catch (Exception e) {
            
            // Any setup exception is printed and the object is still created. If the exception
            // comes before the StringKernel is assigned, ks stays null.
            e.printStackTrace();
      }
    }

    
    
    @Override
    public double getK() {
        return 0;
    }
}
