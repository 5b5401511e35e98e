/*
 * Turns each input example into a fixed-length vector by feature hashing, treating attribute names
 * as terms and attribute values as their counts, and delivers the vectors as a new example set.
 * doWork reads the Hashing, Feature size, TFIDF and Signed parameters, builds an empty table with
 * one numerical attribute per bucket, and fills one row per input example. Names of attributes
 * with a nonzero value are hashed with 32-bit murmur3. The sign of the hash gives +1 or -1, and
 * its magnitude modulo the feature size gives the bucket. The bucket sums are optionally made
 * absolute and optionally divided by the increment count before being written to the row.
 */
package com.solrevex.kobra.transformation;

import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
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
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.tools.Ontology;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class HashFeaturesDocuments extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort("example set");
	
	/** The parameter name for the dimension of the hash feature vector. */
	public static final String PARAMETER_FS = "Feature size";
	
	public static final String PARAMETER_TFIDF = "TFIDF";
	public static final String PARAMETER_SIGNED = "Signed";
	public static final String PARAMETER_HT = "Hashing";
	/**
	 * Labels of the Hashing category parameter; their positions 0, 1 and 2 are the TERMS,
	 * SUBSTRINGS and TERMPAIRS indexes that doWork compares against.
	 */
	public static final String[] METHODS = new String[] {"Terms", "Substrings", "Termpairs"};
	public static final int TERMS = 0;
	public static final int SUBSTRINGS = 1;
	public static final int TERMPAIRS = 2;
	
	/**
	 * Overwritten from the Hashing parameter at the start of each doWork run.
	 */
	int hashingType = SUBSTRINGS;
	/**
	 * Longest substring hashed in SUBSTRINGS mode; no parameter sets it, so lengths 1 to 4 are
	 * used.
	 */
	int subLength = 4;
	/**
	 * Read from Feature size in doWork; that parameter's lower bound of 1 keeps the modulo below
	 * from dividing by zero.
	 */
	int featureSize = 1024;
	
	public HashFeaturesDocuments(OperatorDescription description) {
		super(description);
	}
	
	@Override
	public void doWork() throws OperatorException {
		hashingType = this.getParameterAsInt(HashFeaturesDocuments.PARAMETER_HT);
		
		ExampleSet exampleSet = (ExampleSet) exampleSetInput.getData(ExampleSet.class);
		
		featureSize = this.getParameterAsInt(PARAMETER_FS);
		boolean tfidf = this.getParameterAsBoolean(PARAMETER_TFIDF);
		boolean signed = this.getParameterAsBoolean(PARAMETER_SIGNED);
		
		List<Attribute> attributeList = new ArrayList<Attribute>();
		// Bucket index equals position in attributeList, so bucket n is written to attribute fn.
		for (int i=0; i<featureSize; i++) attributeList.add(AttributeFactory.createAttribute("f"+i,Ontology.NUMERICAL));
		
		MemoryExampleTable exampletable = new MemoryExampleTable(attributeList);
		
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		
		HashFunction hf = Hashing.murmur3_32();
		
		for (int i=0; i<exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			Attributes attr = ex.getAttributes();
			int[] newFeature = new int[featureSize];
			// The row is registered in the table before it holds values; the loop at the end fills
			// it through the same reference.
			DataRow row = factory.create(exampletable.getNumberOfAttributes());
			exampletable.addDataRow(row);
			// Counts every bucket increment for this example in any mode; it is the divisor when
			// TFIDF is on.
			int words = 0;
			// Fresh per example, so TERMPAIRS only pairs terms within one document.
			TObjectIntHashMap<String> termsSoFar = new TObjectIntHashMap<String>(1024);
			
			for (Attribute att : attr) {
				if (ex.getValue(att)!=0) {
					String term = att.getName();
					
					HashCode hc = null;
					
					// Each term is hashed once and its sign is added as many times as the
					// attribute value: a value of 3 adds 3 * sign and 3 to words, while a
					// fractional value such as 2.5 loops for j = 0, 1, 2, giving three.
					if (hashingType == TERMS) {
						hc = hf.newHasher().putString(att.getName()).hash();
						int hash1 = hc.asInt();
						int sign = 1;
						// A negative hash gives sign -1 and is negated so the modulo yields a
						// non-negative bucket; hash -5 with featureSize 4 gives sign -1 and bucket
						// 1.
						if (hash1<0) {
							sign = -1;
							hash1 = -1*hash1;
						}
						int hash = hash1%featureSize;
						for (int j=0; j<ex.getValue(att); j++) {
							newFeature[hash] += sign;
							words++;
						}
					} else if (hashingType == SUBSTRINGS) {
						// For each length j from 1 up to subLength, a term of length L yields L-j+1
						// substrings, each hashed into its own bucket.
						for (int j=1; j<=subLength; j++) {
							// A term shorter than j makes the bound negative and skips that
							// length; "cat" gives c, a, t, then ca, at, then cat, and nothing for
							// length 4, so six increments regardless of the attribute's count.
							for (int k=0; k<=term.length()-j; k++) {
								hc = hf.newHasher().putString(att.getName().subSequence(k, k+j)).hash();
								int sign = 1;
								int hash1 = hc.asInt();
								if (hash1<0) {
									sign = -1;
									hash1 = -1*hash1;
								}
								int hash = hash1%featureSize;
								newFeature[hash] += sign;
								words++;
							}
						}
					} else {
						// The current term enters the map before the pair loop, so it is paired
						// with itself and with every earlier nonzero term; terms a, b, c give
						// pairs a-a, then a-b and b-b, then a-c, b-c and c-c, six increments.
						termsSoFar.put(att.getName(), 1);
						
						for (int j=0; j<termsSoFar.keys().length; j++) {
							String term1 = (String) termsSoFar.keys()[j];
							String term2 = att.getName();
							
							// order the pair so that both orders hash alike
							if (term1.compareTo(term2) > 0) {
								String tmp = term1;
								term1 = term2;
								term2 = tmp;
							}
							// Joining with one space makes "a b" the key however the pair arrived,
							// so the key order of the map does not change the sums.
							hc = hf.newHasher().putString(term1+" "+term2).hash();
							int sign = 1;
							int hash1 = hc.asInt();
							if (hash1<0) {
								sign = -1;
								hash1 = -1*hash1;
							}
							
							
							int hash = hash1%featureSize;
							newFeature[hash] += sign;
							words++;
						}
					}
				}
			}
			// Without Signed, -3 becomes 3. With TFIDF, 3 over 12 increments gives 0.25, and an
			// example with no increments gets 0.0/0, which is NaN.
			for (int hash=0;hash<featureSize; hash++) {
				if (!signed) newFeature[hash] = Math.abs(newFeature[hash]);
				
				if (tfidf) row.set(attributeList.get(hash),(double) newFeature[hash]/words);
				else
					row.set(attributeList.get(hash),newFeature[hash]);
			}
			
		}
		// The result holds only the f-attributes; none of the input attributes, special roles
		// included, are copied across.
		ExampleSet set = new SimpleExampleSet(exampletable);
		
		output.deliver(set);
	}
	
	/**
	 * Declares Hashing (default Terms, non-expert), Feature size from 1 up with default 1024, and
	 * the TFIDF and Signed flags, both off by default.
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		ParameterType type = new ParameterTypeCategory(PARAMETER_HT, "The type of hashing on the terms of the documents.",METHODS,TERMS);
		type.setExpert(false);
		types.add(type);
		
		type = new ParameterTypeInt(HashFeaturesDocuments.PARAMETER_FS, "The dimension of the hash feature vector.", 1, Integer.MAX_VALUE, 1024);
		
		types.add(type);
		
		types.add(new ParameterTypeBoolean(HashFeaturesDocuments.PARAMETER_TFIDF, "Generating TF-IDF", false, false));
		types.add(new ParameterTypeBoolean(HashFeaturesDocuments.PARAMETER_SIGNED, "Use signed features", false, false));
		
		return types;
	}
	
	/**
	 * Being a non-static inner class, it needs an enclosing operator instance. It compares the
	 * values stored at two indexes of the array given at construction, and createIndexArray
	 * supplies the boxed indexes 0 to length-1.
	 */
	public class ArrayIndexComparator implements Comparator<Integer>
	{
	    private final double[] array;

	    public ArrayIndexComparator(double[] array)
	    {
	        this.array = array;
	    }

	    public Integer[] createIndexArray()
	    {
	        Integer[] indexes = new Integer[array.length];
	        for (int i = 0; i < array.length; i++)
	        {
	            indexes[i] = i;
	        }
	        return indexes;
	    }

		@Override
		public int compare(Integer index1, Integer index2)
	    {
	         if (array[index1]<array[index2]) return 1;
	         else return 0;
	    }
	}
	
	/**
	 * Unboxes both arguments, so a null argument throws NullPointerException; the result is 1 only
	 * when first is strictly less, otherwise 0.
	 */
	public class ArrayComparator implements Comparator<Double>
	{
		@Override
		public int compare(Double first, Double second)
	    {
	         if (first<second) return 1;
	         else return 0;
	    }
	}
}
