/*
 * Runs collapsed Gibbs sampling for LDA in which each token's topic weight is also multiplied by a
 * Gompertz-type density of its document's time stamp. init must run before GibbsSampling, because
 * it sets random topics, the count arrays, the time range and starting density parameters. Each
 * sweep resamples every token, collects per-topic counts of the time stamps it assigned, and then
 * fits each topic's two parameters to those counts with an L-BFGS optimizer. The next sweep uses
 * the fitted parameters.
 */
package com.solrevex.kobra.topicmodels;

import cc.mallet.optimize.OptimizationException;

import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TDoubleIntHashMap;

import java.util.Random;

import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.Variance;

public class SamplersGTLDA extends SamplersSLDA {

	/**
	 * Life time variables
	 */
	double[] times;
	double[] meanTimes;
	double[] varianceTimes;
	int[] uniqueIds;

	public double dist(double x, double a, double b) {
		// This is the derivative of cumG in x. With a = 0 it reduces to b·e^(−bx), so at x = 0 it
		// gives b.
		double tmp = b * Math.exp(-(b * x + a * Math.exp(-b * x))) * (1 + a * (1 - Math.exp(-b * x)));

		return tmp;
	}

	public double cumG(double x, double a, double b) {
		// The value is 0 at x = 0 and tends to 1 as x grows, for positive a and b.
		return (1 - Math.exp(-b * x)) * Math.exp(-a * Math.exp(-b * x));
	}

	double maxTime = 0;

	double minTime = Double.MAX_VALUE;

	/**
	 * After init, each pGombertz row is the same array object as the matching pi row, so fitting
	 * one also changes the other.
	 */
	double pGombertz[][], pi[][];

	public void init(int[] docIds, int[] wordIds, double[] ts, int[] ids, int numTopics, int numWords, int numDocs,
			int iter, double beta, double alpha, boolean locSeed, int seed) {
		this.maxIter = iter;
		BETA = beta;
		ALPHA = alpha;
		int topic = 0;
		numTokens = wordIds.length;
		this.numTopics = numTopics;
		this.numDocs = numDocs;
		this.numWords = numWords;
		topics = new int[numTokens];
		wordtopiccounts = new int[numWords * numTopics];
		doctopiccounts = new int[numDocs * numTopics];
		topiccounts = new int[numTopics];
		words = wordIds;
		docs = docIds;

		if (locSeed) {
			this.seed = seed;
			rn = new Random(seed);

		} else {
			rn = new Random();
		}
		for (int i = 0; i < wordIds.length; i++) {
			int wi = words[i];
			int di = docs[i];

			// The random start is drawn from rn, so a fixed seed repeats it.
			topic = rn.nextInt(numTopics);
			topics[i] = topic;
			wordtopiccounts[wi * numTopics + topic]++;
			doctopiccounts[di * numTopics + topic]++;
			topiccounts[topic]++;

		}

		this.times = ts;
		double mean = 0.0, variance = 0.0;

		// times is read per document as times[di] during sampling.
		for (int i = 0; i < times.length; i++) {
			if (minTime > times[i])
				minTime = times[i];
			if (maxTime < times[i])
				maxTime = times[i];
		}
		for (int i = 0; i < times.length; i++) {
		}

		pi = new double[numTopics][2];
		pGombertz = new double[numTopics][];
		meanTimes = new double[numTopics];
		varianceTimes = new double[numTopics];

		maxes = new double[numTopics];
		mins = new double[numTopics];
		for (int i = 0; i < numTopics; i++) {
			// Starting parameters are uniform in [0, 1).
			pi[i][0] = this.rn.nextDouble();
			pi[i][1] = this.rn.nextDouble();
			pGombertz[i] = pi[i];
			maxes[i] = 0;
			mins[i] = 2.0;

		}

		this.uniqueIds = ids;

	}

	Mean[] means = null;
	Variance[] vars = null;
	double[] maxes = null;
	double[] mins = null;

	/***
	 * Per topic, how often each time stamp was assigned to it
	 *
	 */
	TDoubleIntHashMap[] hsValues = null;

	@Override
	public void GibbsSampling() {
		int i;
		// For example, maxIter = 100 gives burnIn = 90, so updateDistributions runs at iterations
		// 90, 92, 94, 96 and 98.
		int burnIn = (int) (this.maxIter * 0.9);

		int topic = 0;
		WBETA = numWords * BETA;
		probs = new double[numTopics];
		tokenToTopic = new int[numTokens];

		TIntArrayList ll = new TIntArrayList(numTokens);

		for (i = 0; i < numTokens; i++)
			ll.add(i);
		// The token order is shuffled once, and every sweep visits tokens in that same order.
		ll.shuffle(rn);
		testStatistics = new double[maxIter][numTopics];
		hsValues = new TDoubleIntHashMap[numTopics];

		for (int iter = 0; iter < maxIter; iter++) {

			System.out.println("Current Gibbs Sampler iteration: " + (iter));
			// The maps are rebuilt each sweep, so they hold only the current sweep's assignments.
			for (i = 0; i < numTopics; i++) {
				hsValues[i] = new TDoubleIntHashMap();
			}

			for (int ii = 0; ii < numTokens; ii++) {
				i = ll.get(ii);
				int wi = words[i];
				int di = docs[i];

				topic = topics[i];

				// The token's own assignment is taken out of the counts before its conditional is
				// computed.
				topiccounts[topic]--;
				int wioffset = wi * numTopics;
				int dioffset = di * numTopics;
				wordtopiccounts[wioffset + topic]--;
				doctopiccounts[dioffset + topic]--;
				double totprob = 0;

				for (int j = 0; j < numTopics; j++) {

					probs[j] = (wordtopiccounts[wioffset + j] + BETA) / (topiccounts[j] + WBETA)
							* (doctopiccounts[dioffset + j] + ALPHA) * dist(times[di], pGombertz[j][0], pGombertz[j][1]);
					totprob += probs[j];
				}

				// This draws r in [0, totprob) and walks the running sum. For example, probs {0.2,
				// 0.5, 0.3} with r = 0.6 passes 0.2, stops at 0.7 and picks topic 1.
				double r = totprob * rn.nextDouble();
				double max = probs[0];

				topic = 0;
				while (r > max) {
					topic++;
					max += probs[topic];

				}

				topics[i] = topic;
				wordtopiccounts[wioffset + topic]++;
				doctopiccounts[dioffset + topic]++;
				topiccounts[topic]++;

				// n becomes one more than the stored count, so the first time a topic gets a time
				// stamp it records 1.
				int n = 1;
				if (this.hsValues[topic].contains(times[di])) {
					n += this.hsValues[topic].get(times[di]);
				}
				this.hsValues[topic].put(times[di], n);
				tokenToTopic[i] = topic;

			}


			// Negative counts are clamped to zero before the fit step.
			for (i = 0; i < numWords * numTopics; i++) {
				if (wordtopiccounts[i] < 0)
					wordtopiccounts[i] = 0;
			}

			for (i = 0; i < numDocs * numTopics; i++) {
				if (doctopiccounts[i] < 0)
					doctopiccounts[i] = 0;
			}

			for (i = 0; i < numTopics; i++) {
				// The starting values are random, the optimizer is capped at 100 iterations, and
				// the parameters are read even if it throws.
				MyHashGompertzOptimizable opt = new MyHashGompertzOptimizable();
				opt.vals = this.hsValues[i];
				opt.alpha = rn.nextDouble();
				opt.beta = rn.nextDouble();
				opt.a = rn.nextDouble();
				opt.b = rn.nextDouble();
				MyOrthantWiseLimitedMemoryBFGS optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt);
				boolean converged = false;
				double[] paras = new double[2];
				try {

					converged = optimizer.optimize(100);
				} catch (OptimizationException e) {
					e.printStackTrace();
				}

				opt.getParameters(paras);
				// Taking the exponential keeps both fitted parameters positive.
				pGombertz[i][0] = Math.exp(paras[0]);
				pGombertz[i][1] = Math.exp(paras[1]);
				int counts = 0;
				double[] values = this.hsValues[i].keys();
				TDoubleArrayList tmp = new TDoubleArrayList(values);
				tmp.sort();
				values = tmp.toArray();
				for (int t = 0; t < values.length; t++) {
					counts += this.hsValues[i].get(values[t]);
				}
				double res = 0;
			}

			if (iter >= burnIn) {
				if (iter % 2 == 0) {

					updateDistributions(); // Update the pi distributions
				}

			}
		}

	}

	double[][] testStatistics = null;

	/**
	 * Each time stamp is repeated as many times as it was counted, in the hash map's key order.
	 */
	public TDoubleArrayList[] getAssignedTimes() {

		TDoubleArrayList[] res = new TDoubleArrayList[this.numTopics];
		for (int i = 0; i < this.numTopics; i++) {
			TDoubleArrayList ls = new TDoubleArrayList();
			int nv = 0;
			for (double k : hsValues[i].keys()) {
				nv = hsValues[i].get(k);
				for (int kn = 0; kn < nv; kn++) {
					ls.add(k);
				}
			}
			res[i] = ls;
		}
		return res;
	}

	/**
	 * The live array is returned, so callers share it with the sampler.
	 */
	public double[][] getPi() {
		return pGombertz;
	}

	public static void main(String[] args) {
	}
}
