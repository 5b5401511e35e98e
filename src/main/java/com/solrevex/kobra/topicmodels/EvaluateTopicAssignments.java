/*
 * Scores agreement between two labelings of the same items, matched by list position; the second
 * list must be at least as long as the first. NMI works from per-label index sets, while f1 and ri
 * count every unordered pair of positions by whether each labeling groups the pair together.
 */
package com.solrevex.kobra.topicmodels;

import gnu.trove.TIntHashSet;

import java.util.HashMap;
import java.util.List;

public class EvaluateTopicAssignments {
	/**
	 * Returns 2·I(C;O)/(H(C)+H(O)); eC and eO hold sums of p·log p, which are negative entropies,
	 * hence the leading minus. Example: c=[a,a,b,b], o=[x,x,y,y] gives inf=log 2 and eC=eO=−log 2,
	 * so the result is 1. If each list uses a single label, both entropies are 0 and the result is
	 * NaN.
	 */
	public double NMI(List<String> c, List<String> o) {

		HashMap<String, TIntHashSet> C = new HashMap();
		HashMap<String, TIntHashSet> O = new HashMap();


		for (int i = 0; i < c.size(); i++) {
			String nextc = c.get(i);
			String nexto = o.get(i);

			if (!C.containsKey(nextc)) {
				TIntHashSet map = new TIntHashSet();
				C.put(nextc,map );
			}
			TIntHashSet map = C.get(nextc);
			map.add(i);

			
			if (!O.containsKey(nexto)) {
				TIntHashSet map2 = new TIntHashSet();
				O.put(nexto,map2 );
			}
			TIntHashSet map2 = O.get(nexto);
			map2.add(i);
		}

		int n = c.size();
		double inf = 0;
		for(String nextc: C.keySet())
		{
			for(String nexto: O.keySet())
			{
				TIntHashSet map = C.get(nextc);
				TIntHashSet map2 = O.get(nexto);

				// intersection of both index sets
				TIntHashSet map3 = new TIntHashSet();
				for (int k : map.toArray()) if (map2.contains(k)) map3.add(k);
				
				int s = map3.size();
				
				if (s > 0) inf += (double) s/n * Math.log((double) s*n/((double) map.size()*map2.size()));
				
			}
		}
		
		double eC = 0;
		for(String nextc: C.keySet())
		{
			TIntHashSet map = C.get(nextc);
			eC += (double) map.size()/n * Math.log((double) map.size()/n);
		}
		
		double eO = 0;
		for(String nexto: O.keySet())
		{
			TIntHashSet map = O.get(nexto);
			eO += (double) map.size()/n * Math.log((double) map.size()/n);
		}

		
		return -2*inf/(eC+eO);
	}

	/**
	 * tp counts pairs together in both labelings, fp pairs together in c only, fn pairs together
	 * in o only. Example: c=[a,a,a], o=[x,x,y] gives tp=1, fp=2, fn=0, so precision is 1/3, recall
	 * is 1 and F1 is 0.5.
	 */
	public double f1(List<String> c, List<String> o) {
		int tp = 0;
		int fp= 0;
		int fn = 0;
		int tn =0;
		for (int i = 0; i < c.size(); i++) {
			for (int j = i + 1; j < c.size(); j++) {
				if (c.get(i).equals(c.get(j))) {
					if (o.get(i).equals(o.get(j))) {
						tp++;
					} else {
						fp++;
					}
				} else {
					if (o.get(i).equals(o.get(j))) {
						fn++;
					} else {
						tn++;
					}
				}
			}
		}
		double precision = (double) tp/(tp+fp);
		double recall = (double) tp/(tp+fn);

		return (2*precision*recall)/(precision+recall);
	}

	/**
	 * Returns the fraction of pairs on which both labelings agree; the same example gives 1/3.
	 * Fewer than two items give 0/0, which is NaN.
	 */
	public double ri(List<String> c, List<String> o) {
		int tp = 0;
		int fp= 0;
		int fn = 0;
		int tn =0;
		for (int i = 0; i < c.size(); i++) {
			for (int j = i + 1; j < c.size(); j++) {
				if (c.get(i).equals(c.get(j))) {
					if (o.get(i).equals(o.get(j))) {
						tp++;
					} else {
						fp++;
					}
				} else {
					if (o.get(i).equals(o.get(j))) {
						fn++;
					} else {
						tn++;
					}
				}
			}
		}

		return (double) (tp+tn)/(tp+tn+fp+fn);
	}

	public static void main(String[] args) {

	}

}
