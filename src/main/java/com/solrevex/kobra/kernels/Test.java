/*
 * Times one call of Weka's StringKernel on two fixed text samples. build configures the kernel and
 * builds it on an empty dataset. doIt measures a single normalized comparison and prints the
 * elapsed time, the result and that time scaled by 145·1200. build must run before doIt, which
 * uses ks.
 */
package com.solrevex.kobra.kernels;

import java.util.ArrayList;

import weka.classifiers.functions.supportVector.StringKernel;
import weka.core.Attribute;
import weka.core.Instances;
import weka.core.SelectedTag;

public class Test {

    StringKernel ks = null;            
            
    public void build(){
                  
      try {

            ArrayList<Attribute> atts = new ArrayList<Attribute>(2);
            
            // create nominal attribute "class"
            ArrayList<String> classVal = new ArrayList<>();
            classVal.add("A");
            classVal.add("B");
            // buildKernel needs a dataset layout, so an empty one with a string attribute and a
            // two-valued nominal class is used.
            atts.add(new Attribute("content",(ArrayList< String>)null));
            atts.add(new Attribute("@@class@@",classVal));
             
            //generate a sample structure
            Instances dataRaw = new Instances("TestInstances", atts, 0);
            
            ks = new StringKernel();
            ks.setChecksTurnedOff(true);
            ks.setSubsequenceLength(4);            
            
            ks.setPruningMethod(new SelectedTag(1, StringKernel.TAGS_PRUNING));
            ks.setChecksTurnedOff(true);
            ks.setLambda(1.0);
            ks.setUseNormalization(true);
            
           ks.buildKernel(dataRaw);
        

      } catch (Exception e) {
            
            e.printStackTrace();
      }
    }
    
    public void doIt(){
            long start=System.currentTimeMillis();
        double res=ks.normalizedKernel("zwischen Frauen und Homoerotik referiert wird, wird nicht klar, was mit \"der letzteren\" (also \"sie\") gemeint ist. Der Islam ist gegenw\u00c3\u00a4rtigen E1perten zufolge [...] Hier ist von E1perten die Rede, zitiert wird in diesem Abschnitt aber nur ein".toCharArray(), "Zun\u00c3\u00a4chst, ich habe mir erlaubt, den Artikel auszudrucken und meiner 5-Jahresplan-Spezialsammlung hinzuzuf\u00c3\u00bcgen. Grp\u00c3\u0178es Kompliment, da habt Ihr eine Menge Wissen zusammengetragen und noch dazu hervorragend komprimiert. Schade".toCharArray());
            long end=System.currentTimeMillis();
            // Example: 2 ms gives f = 2·145·1200 = 348000.
            long f = (end-start)*145*1200;
          // res and f are printed with no separator between them.
          System.out.println((end-start)+" "+res+""+f);
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // The regex (:)+ splits on runs of colons, so "Huhu::dudu" yields "Huhu" and "dudu", and
        // index 1 is printed.
        String s = "Huhu::dudu".split("(:)+")[1];
        System.out.println(s);

        Test t=new Test();
        t.build();
        t.doIt();
    }
}
