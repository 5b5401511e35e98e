/*
 * Fills part of a cross kernel matrix between two example sets, covering flat indices start to
 * end. Each index is split into a position i in the first set and j in the second. Both texts are
 * turned into composite arrays through getComposite and cached by index, and their summed kernel
 * is stored in h.K[j][i].
 */
package com.solrevex.kobra.kernels;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

import edu.stanford.nlp.parser.lexparser.LexicalizedParser;

import gnu.trove.map.hash.TIntObjectHashMap;

public class CrossKernelThread<T> extends KernelThread<T>
{
	CrossKernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, Attribute att, KernelHelper h, Parameter p)
	{
		super(lp, s, e, ex, att, h, p);

	}

	/**
	 * Only this constructor sets set2, textAttribute2, size and cache2, all of which run reads;
	 * size is the first set's example count.
	 */
	CrossKernelThread(LexicalizedParser lp, int s, int e, ExampleSet ex, ExampleSet ex2, Attribute att, Attribute att2,
			KernelHelper h, Parameter p)
	{
		super(lp, s, e, ex, att, h, p);
		this.set2 = ex2;
		this.textAttribute2 = att2;
		this.size = ex.size();
		this.cache2 = new TIntObjectHashMap<T[]>(ex2.size());
		
	}

	int c = -1;
	int r = -1;

	@Override
	public void run()
	{
		T[] t1 = null;
		T[] t2 = null;
		int lastI = -1;
		// Both ends of the range are inclusive. With size 3, k=7 gives i=7%3=1 and j=7/3=2, so the
		// value lands in h.K[2][1]: rows follow the second set and columns the first.
		for (int k = start; k <= end; k++)
		{
			// k enumerates the cross matrix: i indexes the first set, j the second
			i = k%size;
			// k moves i fastest and j only every size steps, so each i comes back once per j, and
			// caching by i avoids rebuilding its composite.
			if (cache.contains(i))
				t1 = cache.get(i);
			else
			{
				if (lastI != i)
				{
					lastI = i;
					Example x = set.getExample(i);
					String a = x.getValueAsString(textAttribute);
					t1 = (T[]) getComposite(a);
					cache.put(i, t1);
				}
			}
			
			j = k/size;
			if (cache2.contains(j))
				t2 = cache2.get(j);
			else
			{
					Example y = set2.getExample(j);
					String b = y.getValueAsString(textAttribute2);
					t2 = (T[]) getComposite(b);
					cache2.put(j, t2);
			}

			h.K[j][i] = kernel.sumKernel(t1, t2);
		}
	}

	ExampleSet set2 = null;
	Attribute textAttribute2 = null;

	TIntObjectHashMap<T[]> cache2 = null;

	@Override
	public T[] getComposite(String text)
	{
		return null;
	}

}
