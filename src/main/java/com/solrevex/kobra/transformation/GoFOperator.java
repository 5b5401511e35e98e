/*
 * Measures how well the distribution of label values matches three models. doWork counts how often
 * each label value occurs and runs an orthant-wise L-BFGS optimizer twice: once on a Gompertz
 * optimizable over the raw counts, and once on a beta optimizable over values rescaled into (0.01,
 * 0.99). It then compares the empirical frequencies with the Gompertz density distG, the fitted
 * beta density and a uniform distribution, scoring each by KL divergence and chi-square. The
 * output is a three-row example set. The generator rn, created at the start of doWork, draws the
 * starting values of both optimizables.
 */
package com.solrevex.kobra.transformation;

import cc.mallet.optimize.OptimizationException;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.kobra.opt.MyOrthantWiseLimitedMemoryBFGS;
import com.solrevex.kobra.topicmodels.MyHashBetaOptimizable;
import com.solrevex.kobra.topicmodels.MyHashGompertzOptimizable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.map.hash.TDoubleIntHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.stat.descriptive.moment.Mean;
import org.apache.commons.math3.stat.descriptive.moment.Variance;

public class GoFOperator extends Operator {
	/**
	 * The defaults of seed and locSeed are replaced on every doWork call by the random-seed
	 * parameters.
	 */
	int seed = 1992;
	boolean locSeed = false;

	static String PARAMETER_MAX_TIME = "max_time";
	
	
	  private final InputPort input = (InputPort)
	  getInputPorts().createPort("times as label attribute");
	  private final OutputPort outputTestStats = (OutputPort)
			  getOutputPorts().createPort("example set of estimited test statistics");
	
	public GoFOperator(OperatorDescription description) {
		super(description);

	}

    public Random rn = null; 
    
    /**
     * This is the density of cumG: with u = e^(-bx), differentiating (1-u)·e^(-au) gives
     * b·u·e^(-au)·(1+a(1-u)), which is this expression.
     */
    public double distG(double x, double a,double b) {
  	  double tmp =  b*Math.exp(-(b*x+a*Math.exp(-b*x)))*(1+a*(1-Math.exp(-b*x)));
  	  return tmp;
    }
    
    /**
     * Distribution function: 0 at x = 0, approaching 1 as x grows when b is positive.
     */
    public double cumG(double x,double a,double b) {
  		return (1-Math.exp(-b*x))*Math.exp(-a*Math.exp(-b*x));
    }
    
       /**
        * Probability mass between x1 and x2; it comes out negative if x2 < x1.
        */
       public double probG(double x1,double x2,double a,double b) {
    	return cumG(x2,a,b)-cumG(x1,a,b);
      }
	
	@Override
	public void doWork() throws OperatorException {
	  locSeed = getParameterAsBoolean("use_local_random_seed");
	  seed = getParameterAsInt("local_random_seed");
	  // With the local seed on, repeated runs draw the same starting parameters for both
	  // optimizers.
	  if (locSeed) {
		 rn = new Random(seed);
	  } else {rn = new Random();}


	  int numWords = 0;

	  ExampleSet exampleSet = input.getData(ExampleSet.class);

	  Example ex = exampleSet.getExample(0);
	  Attributes attr = ex.getAttributes();

	  numWords = attr.size();
	  String[] words = new String[numWords];

	  double[] labels = null;
	  if (attr.getLabel() != null) {
		  labels = new double[exampleSet.size()];		 
	  }

	  TDoubleIntHashMap hsValues = new TDoubleIntHashMap(); 

	  Mean currmeans = new Mean();
	  Variance currvars = new Variance();

		  for (int i = 0; i < exampleSet.size(); i++) {
			ex = exampleSet.getExample(i);
			attr = ex.getAttributes();
			double vs = 0.0;

			if (attr.getLabel() != null) {
				vs = ex.getLabel();
			}
			int n = 1;
			// Value counts: labels 2, 2, 5 give {2→2, 5→1}. Without a label every example counts
			// under 0.0, so the map holds a single key.
			if (hsValues.contains(vs)) {
				n += hsValues.get(vs);
			}
			hsValues.put(vs, n);
		  }

		  double uni = 0.0;
		  int n = 0;
		  int nv = 0;
		  double max = 0.0;
		  getParameterAsDouble(PARAMETER_MAX_TIME);
		  double min = Double.MAX_VALUE;
			
		  // Sums the counts into n (the number of examples) and tracks the largest value. The
		  // minimum found here is overwritten on the next line, so the scaling below always starts
		  // from 0.
		  for (double k: hsValues.keys()) {
			  nv = hsValues.get(k);
			  n += nv;
			  if (k > max) {
				  max = k;
			  }
			  if (k < min) {
				  min = k;
			  }
		  }
			min = 0.0;

		  uni = (max-min)/n;


		  MyHashGompertzOptimizable opt = new MyHashGompertzOptimizable();
		  opt.vals = hsValues;
		  opt.alpha = rn.nextDouble();
		  opt.beta = rn.nextDouble();
		  opt.a = rn.nextDouble();
		  opt.b = rn.nextDouble();

		  MyOrthantWiseLimitedMemoryBFGS optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt);

		  boolean converged = false;
		  double [] paras = new double[2];		  
		  try {
			  // An OptimizationException only prints a stack trace; the parameters the optimizable
			  // holds at that point are read and used anyway.
			  converged = optimizer.optimize(10000);
		  } catch (OptimizationException e) {
			 e.printStackTrace();
		  }
		  opt.getParameters(paras);
		  // The two returned parameters are exponentiated, so a and b are positive whatever values
		  // the optimizer produced.
		  double a = Math.exp(paras[0]);
		  double b = Math.exp(paras[1]);
		  
		  for (int i = 0; i < exampleSet.size(); i++) {
 				double vs = 0.0;
		  		ex = exampleSet.getExample(i);
		  		attr = ex.getAttributes();
		  		if (attr.getLabel() != null) {
					vs = ex.getLabel();
		  		}
		  		// Rescaling with min 0 and max 10 maps 0 → 0.01, 5 → 0.5 and 10 → 0.99, so every
		  		// value stays strictly inside (0,1), where the beta density is finite.
		  		vs = (0.98*(vs - min)/(max-min)) + 0.01;
				currmeans.increment(vs);
				currvars.increment(vs);

		  }

		    // values scaled into (0,1) for the beta fit
		    TDoubleIntHashMap hsValues2 = new TDoubleIntHashMap();
		    for (double k: hsValues.keys()) {
		  	  // The mapping is linear, so distinct values stay distinct and their counts carry
		  	  // over unchanged.
		  	  hsValues2.put((0.98*(k - min)/(max-min)) + 0.01, hsValues.get(k));
		    }
			
			  MyHashBetaOptimizable opt2 = new MyHashBetaOptimizable();
			  opt2.vals = hsValues2;
			  opt2.alpha = rn.nextDouble();
			  opt2.beta = rn.nextDouble();
			  opt2.a = rn.nextDouble();
			  opt2.b = rn.nextDouble();

			  optimizer = new MyOrthantWiseLimitedMemoryBFGS(opt2);

			  converged = false;
	          paras = new double[2];
			  try {
				  converged = optimizer.optimize(10000);
			  } catch (OptimizationException e) {
				 e.printStackTrace();
			  }
			  opt2.getParameters(paras);
			
			   currmeans.getResult();
			   currvars.getResult();

			   //computing kl
			   paras[0] = Math.exp(paras[0]);
			   paras[1] = Math.exp(paras[1]);
			   BetaDistribution pBeta = new BetaDistribution(paras[0],paras[1]);
			   
			   
			   double kl_g = 0.0;
			   double kl_b = 0.0;
			   double kl_u = 0.0;
			   double x2_g = 0.0;
			   double x2_b = 0.0;
			   double x2_u = 0.0;
			   double max_g = 0.0;
			   double max_b = 0.0;

				  // Summing the density over the distinct observed values gives a normalizer that
				  // turns the model into probabilities over just those points; max_b does the same
				  // for the beta density.
				  for (double k: hsValues.keys()) {
					  double gomp = distG(k,a,b);
					  max_g += gomp;
				  }


				  for (double k: hsValues2.keys()) {
					  double beta = pBeta.density(k);
					  max_b += beta;
				  }
				  

				  // For each value, frequ is count/n. KL adds frequ·ln(frequ/q) and chi-square
				  // adds (frequ−q)²/q, where q is the normalized model probability, or 1/(number
				  // of distinct values) for the uniform model. Example: counts {1→3, 2→1} give
				  // frequ 0.75 and 0.25 with q = 0.5, so KL_u ≈ 0.75·0.405 − 0.25·0.693 ≈ 0.131
				  // and chi-square_u = 2·0.0625/0.5 = 0.25.
				  for (double k: hsValues.keys()) {
					  nv = hsValues.get(k);
					  double frequ = nv/(double) n;
					  double gomp = distG(k,a,b) /max_g;
					  kl_g = kl_g + frequ*Math.log(frequ/gomp);
					  kl_u = kl_u + frequ*Math.log(frequ/(double) (1/(double)hsValues.keys().length));
					  x2_g = x2_g + ((frequ-gomp)*(frequ-gomp))/gomp;
					  x2_u = x2_u + ((frequ-(1/(double)hsValues.keys().length))*(frequ-1/(double)hsValues.keys().length))/(1/(double)hsValues.keys().length);
				  }
				  

				  for (double k: hsValues2.keys()) {
					  nv = hsValues2.get(k);
					  // The beta terms divide by the same n as the raw counts, because rescaling
					  // keeps every count.
					  double frequ = nv/(double) n;
					  double beta = pBeta.density(k) /max_b;
					  kl_b = kl_b + frequ*Math.log(frequ/beta);
					  x2_b = x2_b + ((frequ-beta)*(frequ-beta))/beta;
				  }
					   
		    
		    
		    List<Attribute> attributeList=new ArrayList<Attribute>();
		    attributeList.add(AttributeFactory.createAttribute("Distribution", Ontology.STRING));
		    attributeList.add(AttributeFactory.createAttribute("KL", Ontology.NUMERICAL));
		    attributeList.add(AttributeFactory.createAttribute("ChiSquare", Ontology.NUMERICAL));

		    MemoryExampleTable table = new MemoryExampleTable(attributeList);
			DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		    // One row per model, in the order Uniform, Beta, Gompertz; the name column stores each
		    // label through its nominal mapping.
		    DataRow row = factory.create(table.getNumberOfAttributes());
		    table.addDataRow(row);
			row.set(attributeList.get(0),attributeList.get(0).getMapping().mapString("Uniform"));
			row.set(attributeList.get(1),kl_u);
			row.set(attributeList.get(2),x2_u);

			row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0),attributeList.get(0).getMapping().mapString("Beta"));
			row.set(attributeList.get(1),kl_b);
			row.set(attributeList.get(2),x2_b);

			row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			row.set(attributeList.get(0),attributeList.get(0).getMapping().mapString("Gompertz"));
			row.set(attributeList.get(1),kl_g);
			row.set(attributeList.get(2),x2_g);

			
		    ExampleSet set = new SimpleExampleSet(table);
		    outputTestStats.deliver(set);


	}

		@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		  // max_time is a double ranging from 0 to Double.MAX_VALUE, with default 1.
		  types.add(new ParameterTypeDouble(PARAMETER_MAX_TIME,
		            "Max. Time", 0, Double.MAX_VALUE, 1));

	      // Appends the shared random-generator parameters; doWork reads use_local_random_seed and
	      // local_random_seed by name.
	      types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		
		return types;
	}
	

	public static void main(String[] args) {

	}


}
