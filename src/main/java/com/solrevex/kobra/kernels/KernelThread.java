/*
 * Fills one slice of a symmetric kernel matrix held in a KernelHelper. Indices start..end walk the
 * flattened size×size matrix. Each cell in the lower triangle is scored by kernel.sumKernel on the
 * composites of both examples' text, and the value is mirrored. Subclasses turn text into
 * composites through getComposite, and each thread caches the composites per example index.
 */
package com.solrevex.kobra.kernels;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

import edu.stanford.nlp.parser.lexparser.LexicalizedParser;

import gnu.trove.map.hash.TIntObjectHashMap;

abstract class KernelThread<T> implements Runnable{
        /**
         * Not assigned by the constructor, so it must be set before run.
         */
        KernelInterface<T> kernel;
        int i, j;
        LexicalizedParser lp;
        KernelHelper h=null;
        ExampleSet set=null;
        int start;
        int end;
        int size;
        Attribute textAttribute=null;
        TIntObjectHashMap<T[]> cache=null;      
        Parameter para=null;
        
        KernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, Attribute att, KernelHelper h, Parameter p){            
            this.lp=lp;
            start=s;
            end=e;
            set=ex;
            textAttribute=att;
            this.h=h;
            size=set.size();
            cache=new TIntObjectHashMap<>(size);            
            para=p;
        }
        
        @Override
        public void run(){
            
            T[] t1=null;
            T[] t2=null;
            int lastI=-1;
            
            // Example with size 3: k = 5 gives i = 2 and j = 1, and writes K[2][1] and K[1][2]. k
            // = 3 gives i = 0 and j = 1 and is skipped. end must stay below size·size.
            for (int k=start;k<=end;k++){
                i=k%size;

                if (cache.contains(i))
                {
                    t1=cache.get(i);
                }else if (lastI!=i){
                    lastI=i;
                    
                    Example x=set.getExample(i);
                    String a=x.getValueAsString(textAttribute);
                    	
                    t1=getComposite(a);
                    cache.put(i, t1);
                    }
                j=k/size;
                // only the lower triangle is computed, the matrix is mirrored
                if (j<=i){
                    if (i==j) t2=t1;
                    else{
                        if (cache.contains(j)) t2=cache.get(j);
                        else
                        {
                            Example y=set.getExample(j);
                            String b=y.getValueAsString(textAttribute);
                            t2=getComposite(b);
                            cache.put(j, t2);                        
                        }
                    }                         
                    // Each mirrored pair is written only by the k whose j is at most i, so threads
                    // with disjoint k ranges never write the same cell.
                    h.K[i][j]=kernel.sumKernel(t1,t2);
                    h.K[j][i]=h.K[i][j];                

                }
            }                
        }
        public abstract T[] getComposite(String text); 
    }
