/*
 * Turns input documents into per-document lists of word ids, reads per-word topic weights from a
 * second example set, gathers document times per topic, and delivers a one-row example set whose
 * negloglikelihood column holds perplexity. Documents come either from a string attribute, split
 * on spaces and matched against the other attributes' names, or from numeric attributes read as
 * word counts, with the label used as the time. The local seed parameter fixes rn, which drives
 * the token shuffling and getDiscrete.
 */
package com.solrevex.kobra.topicmodels;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.DataRowFactory;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 
 * An Operator which calculates a negative log-likelihood for a temporal topic model. 
 * 
 *
 */
public class TemporalCoherenceEvaluationOperator extends Operator {
	
	
	
	
	
//parameter names:	
static String PARAMETER_NUMITERATIONS="iterations";
static String PARAMETER_NUMTOPICS="number_of_topics";
static String PARAMETER_NUMTESTS="tests";
static String PARAMETER_ALPHA="alpha";

static String PARAMETER_TEXT_ATTRIBUTE="text_attribute";

static String PARAMETER_GAMMA="smooting_gamma";


static String PARAMETER_SUPER="supervised";
//Model parameters
int iters=2000;
int numTopics=4;
double alpha=0.25;

/**
 * Only raised, starting from 0, so all-negative labels leave it at 0.
 */
double maxTime=0;

//InputPorts
private final InputPort input = getInputPorts().createPort("example set input");
/**
 * Row i of this set supplies topicassigns[i].
 */
private final InputPort inputWords = getInputPorts().createPort("example set words");
private final InputPort inputTimes = getInputPorts().createPort("example set times");
//OutputPorts
private final OutputPort output = getOutputPorts().createPort("output neg log likelihoods");

public TemporalCoherenceEvaluationOperator(OperatorDescription description) {
		super(description);
		
	}
	
	@Override
	public void doWork() throws OperatorException {
		
		
		iters = getParameterAsInt(PARAMETER_NUMITERATIONS);
		numTopics = getParameterAsInt(PARAMETER_NUMTOPICS);
		alpha = getParameterAsDouble(PARAMETER_ALPHA);
		
		int numTests = getParameterAsInt(PARAMETER_NUMTESTS);
		double gamma = getParameterAsDouble(PARAMETER_GAMMA);
				
		boolean locSeed = getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED);
		
		int seed = getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED);
		
		
		if(locSeed) 
		{
			rn=new Random(seed);
		}
		else 
			rn = new Random();
		
		List<Attribute> attributeList = new ArrayList<Attribute>();
	    
	    	attributeList.add(AttributeFactory.createAttribute("negloglikelihood", Ontology.NUMERICAL));
	    MemoryExampleTable table = new MemoryExampleTable(attributeList);
	    
	    DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
	    int numWords = 0;
	    ExampleSet exampleSet = input.getData(ExampleSet.class);
		// The attribute list comes from the first example, so the input needs at least one row.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		
		
		TIntArrayList [] documentTokens = new TIntArrayList [exampleSet.size()];
		
		Attribute textAttribute = null;
		
		String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
		
		
		for (Attribute att : attr) 
		{
			// Only string attributes qualify; with an empty name parameter the last string
			// attribute met is used.
			if(Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING))
			{
				if(colName.equals(""))
				{				
					textAttribute=att;
					
				}
				else if(colName.equals(att.getName()))
				{
					textAttribute=att;
				}
			}
		}
		// labels stays null in the text branch and when there is no label attribute, and the
		// per-topic time gathering below then adds nothing.
		double[] labels=null;
		TDoubleArrayList times = new TDoubleArrayList();
		if(textAttribute!=null)
		{
			TObjectIntHashMap <String>attToId= new TObjectIntHashMap<String>();
			ex = exampleSet.getExample(0);
			attr = ex.getAttributes();
			int id =0;
			for (Attribute att : attr) 
			{
				
				// Every other attribute gets an id in iteration order, keyed by its trimmed
				// lower-case name.
				if(!(att==textAttribute))
				{
					attToId.put(att.getName().trim().toLowerCase(),id);
					id++;
				}
				
			}
			
			for(int i=0;i<exampleSet.size();i++)
			{
				ex = exampleSet.getExample(i);
				attr = ex.getAttributes();
				
				String text=ex.getValueAsString(textAttribute);
				
				String tokens[]=text.split(" ");
				
				documentTokens[i]=new TIntArrayList();
				
				for(String token:tokens)
				{
					// Matching ignores case and surrounding spaces, so the token "Apple" finds an
					// attribute named "apple "; unmatched tokens are dropped.
					if(attToId.contains(token.trim().toLowerCase()))
					{
						
						documentTokens[i].add(attToId.get(token.trim().toLowerCase()));
					}
				}
			}
		}
		else
		{
			if(attr.getLabel()!= null)  
			{
				labels =new double[exampleSet.size()];				
			}
			
			for(int i=0;i<exampleSet.size();i++)
			{
				documentTokens[i]=new TIntArrayList();
				ex = exampleSet.getExample(i);
				attr = ex.getAttributes();
				
				//set labels by document if any
				if(attr.getLabel()!= null)  
				{
					labels[i]=ex.getLabel();
					times.add(labels[i]);
					if(labels[i]>maxTime)       maxTime=labels[i];
				}
				double frequ=0;				
				
				int j=0;
				
				for (Attribute att : attr) 
				{
					// Each value counts as a word frequency truncated to int: 2.7 adds word j
					// twice, while 0.5 or a negative value adds nothing. j advances for every
					// attribute, so ids equal attribute positions.
					if((frequ=ex.getValue(att))!=0)
					{
						
						for(int k=0;k<(int)frequ;k++)
						{
							documentTokens[i].add(j);
						}
					}
					j++;
				}
				documentTokens[i].shuffle(rn);
			}
		}
	    
		double [][]topicassigns=null;
		
		ExampleSet examplesProbs = inputWords.getData(ExampleSet.class);
		Example ex2=examplesProbs.getExample(0);
		Attributes atts = ex.getAttributes();
		
		
		numWords=examplesProbs.size();
		
		// Each word row can take at most numTopics Topic_/svd_ columns.
		topicassigns = new double [numWords][numTopics];
		
		for(int i=0;i<examplesProbs.size(); i++)
		{
			
			ex2 =examplesProbs.getExample(i);
			atts=ex2.getAttributes();
			int j=0;
			
			for(Attribute att:atts)
				if(att.getName().contains("Topic_") || att.getName().contains("svd_"))
				{
					topicassigns[i][j]=ex2.getValue(att);
					j++;
				}			
		}	
		
		
		// top2 holds a pair of word ids per topic; temps collects per topic the times of documents
		// that hold that topic's first word.
		int [][] top2=new int[numTopics][2];
		TDoubleArrayList temps[]= new TDoubleArrayList[numTopics];
		for(int t=0;t<numTopics;t++)temps[t]=new TDoubleArrayList();
		TDoubleArrayList tempsTopics[]= new TDoubleArrayList[numTopics];
		double perplexity=0;
		int allCounts=0;
		for(int i=0;i<documentTokens.length;i++)
		{
			TIntArrayList list=documentTokens[i];
			
			for(int t =0;t<numTopics;t++)
			{
				// documents without time labels are skipped
				if(labels!=null && list.contains(top2[t][0]) && list.contains(top2[t][0]))
				{
					double nextTime=labels[i];
					
					temps[t].add(nextTime);
				}
			}
		}
		System.out.println(allCounts);
		System.out.println(perplexity);
		
		 // One output row whose only attribute is set to perplexity.
		 DataRow row=factory.create(table.getNumberOfAttributes());
         
         table.addDataRow(row);
         row.set(attributeList.get(0), perplexity);	
		
		ExampleSet set = new SimpleExampleSet(table);
	    output.deliver(set);
	}
	
	/**
	 * An empty Y gives positive infinity.
	 */
	public double minCos(double []x,double [][]Y)
	{
		double min=Double.POSITIVE_INFINITY, tmp;
		
		for(int i=0;i<Y.length;i++)
		{
			tmp=cos(x,Y[i]);
			if(tmp<min)min=tmp;
		}
		
		return min;
	}
	
	/**
	 * An empty Y gives 0.
	 */
	public double sumCos(double []x,double [][]Y)
	{
		double sum=0;
		
		for(int i=0;i<Y.length;i++)
		{
			sum+=cos(x,Y[i]);
			
		}
		
		return sum;
	}
	
	
	
	/**
	 * Loops over x.length, so y needs at least that many entries; a zero vector gives 0/0, i.e.
	 * NaN. Example: x = [1,0], y = [1,1] gives 1/(1·√2) ≈ 0.707.
	 */
	public double cos(double [] x,double []y)
	{
		double nx=0,ny=0,dot=0;
		
		for(int i=0;i<x.length;i++)
		{
			nx+=x[i]*x[i];
			ny+=y[i]*y[i];
			
			dot+=x[i]*y[i];
		}
		
		nx=Math.sqrt(nx);
		ny=Math.sqrt(ny);
		
		return dot/(nx*ny);
	}
	
	
	/**
	 * Set in doWork, which getDiscrete needs to have run first.
	 */
	Random rn=null;
	
	
	
	/**
	 * Normalizes probs in place and draws num samples from the resulting discrete distribution.
	 */
	public int[] getDiscrete(int num, double []probs)
	{
		int []res;
		
		double pr, sum=0;
		
		for(int i=0;i<probs.length;i++)
			sum+=probs[i];
		
		for(int i=0;i<probs.length;i++)
			
			probs[i]/=sum;
		
		
		pr=0;
		res = new int[num];
		for(int i=0;i<num;i++)
		{
			int j=0;
			double p = rn.nextDouble();
			
			// Walks the cumulative probabilities until they reach a uniform p: probs {1, 3}
			// normalise to {0.25, 0.75}, and p = 0.4 passes 0.25 and stops at 1.0, giving index 1.
			// All-zero probs divide by zero into NaN.
			for (pr=probs[0]; pr < p ; pr+=probs[j])j++;  
						
			res[i]=j;
			
		}
			
		
		return res;
	}
	
	
	/**
	 * Iterations and tests start at 1 with defaults 2000 and 20; topics start at 1 with default 5;
	 * alpha and smooting_gamma are non-negative with defaults 0.25 and 1; an empty text attribute
	 * name means any string attribute. doWork reads its seed from the random-generator parameters
	 * added last.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_NUMITERATIONS,
				"Number of Iterations for Samplings.", 1,
				Integer.MAX_VALUE, 2000));
		types.add(new ParameterTypeInt(PARAMETER_NUMTESTS,
				"Number of Iterations for Samplings.", 1,
				Integer.MAX_VALUE, 20));
		types.add(new ParameterTypeInt(PARAMETER_NUMTOPICS,
				"Number of Topics.", 1,
				Integer.MAX_VALUE, 5));
		types.add(new ParameterTypeDouble(PARAMETER_ALPHA,
				"Alpha", 0,
				Double.MAX_VALUE, 0.25));
		
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,
				"Attribute name of text columns of interest.", ""));
		types.add(new ParameterTypeDouble(PARAMETER_GAMMA,
				"Gamma", 0,
				Double.MAX_VALUE, 1.));
		types.add(new ParameterTypeBoolean(
				PARAMETER_SUPER , "Perform supervised LDA with numinal (Gaussian) or numeric (Beta) labels. ",
				false, false));
		types.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		
		return types;
	}
	
	
	public static void main(String[] args) {
		
		
		
		

	}

}
