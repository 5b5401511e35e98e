package com.solrevex.kobra.visualization;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;
import com.solrevex.tools.RandomGenerator;

import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

/**
 * This operator visualizes the highest weighted words of a document in a wordle.
 * For that, it assumes the weights of words in the individual documents as
 * different attributes.
 *
 *
 */
public class WordCramOperator extends Operator {

	/** Stores the name of the parameter that lets the user
	 * set the name of the attribute that contains the words.
	 * @see getParameterTypes
	 */
	public static String PARAMETER_WORD_ATTRIBUTE = "word attribute";
	
	/** Stores the name of the parameter that allows the user
	 * to set the weight attribute name.
	 * @see getParameterTypes
	 */
	public static String PARAMETER_WEIGHT_ATTRIBUTE = "weight attribute";
	
	/** Set the path where wordle pics should be stored.
	 */
	public static String PARAMETER_PATH = "path";
	
	/** Set true if you want to save all wordle pictures.
	 */
	public static String PARAMETER_SAVE = "Save Wordles";
	
	/** Allows to set the top k most popular words
	 */
	public static String PARAMETER_TOP_K = "top k";
	
	public WordCramOperator(OperatorDescription description) {
		super(description);
	}

	/** The example set input of the KOBRA opertor.*/
	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		String path = getParameterAsString(PARAMETER_PATH);
		boolean locSeed = getParameterAsBoolean(RandomGenerator.PARAMETER_USE_LOCAL_RANDOM_SEED);
		int seed = getParameterAsInt(RandomGenerator.PARAMETER_LOCAL_RANDOM_SEED);
		// find the words attribute (if none is given or it does not exist, use
		// the last string attribute).
		Attribute textAttribute = null;
	    // Reads the attribute list from the first example, so an empty example set throws here.
	    Example tmpex = exampleSet.getExample(0);
	    String attribute = getParameterAsString(PARAMETER_WORD_ATTRIBUTE);
	    if (attribute.equals("")) {
		    Attributes tmpattr = tmpex.getAttributes();		    
		    // Keeps the last string attribute found, not the first; if none exists textAttribute
		    // stays null.
		    for (Attribute att : tmpattr){
		    	if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING))
		    		textAttribute = att;
		    }	    	
	    } else {
		    textAttribute = tmpex.getAttributes().get(attribute);
		    if (textAttribute == null){
		    	Attributes tmpattr = tmpex.getAttributes();		    
			    for (Attribute att : tmpattr){
			    	if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING))
			    		textAttribute = att;
		    	}	    	
		    }
	    }
	    if (textAttribute == null)
	    	throw new OperatorException("No word attribute and no string attribute found.");
	    // now get the weight attribute
	    String wAttribute = getParameterAsString(PARAMETER_WEIGHT_ATTRIBUTE);
	    
	    int numGroups = 0;
	    int i, nextgroup = 0;
	    TObjectIntHashMap<String> map = new TObjectIntHashMap<String>();
	    TIntObjectHashMap<ArrayList<String>> groupToWords = new TIntObjectHashMap<ArrayList<String>>();
	    TIntObjectHashMap<TFloatArrayList> groupToWeights = new TIntObjectHashMap<TFloatArrayList>();
	
	    // every attribute whose name contains the weight attribute name forms a group
	    for (i = 0; i < exampleSet.size(); i++) {
	      Example ex = exampleSet.getExample(i);
	      Attributes attrs = ex.getAttributes();
	      String text = ex.getValueAsString(textAttribute);
	      for (Attribute attr : attrs){
	    	  // Matches by substring, so with the default "weight" every attribute whose name
	    	  // contains it becomes its own group, keyed by the full attribute name.
	    	  if (attr.getName().contains(wAttribute)){
	    		  if (Double.isNaN(ex.getValue(attr)))
	    			  continue;
	    		  String weight = ex.getValueAsString(attr);
		          String group = attr.getName();
		          // Groups are numbered in order of first appearance, which gives dense ids
		          // 0..nextgroup-1 used to index the arrays below.
		          if (!map.contains(group)){
		        	  map.put(group, nextgroup);
		        	  ArrayList<String> al = new ArrayList<String>();
		        	  TFloatArrayList fla = new TFloatArrayList();
		        	  groupToWords.put(nextgroup, al);
		        	  groupToWeights.put(nextgroup, fla);
		        	  nextgroup++;
		          }	        
		          ArrayList<String> al = groupToWords.get(map.get(group));
		          TFloatArrayList fla = groupToWeights.get(map.get(group));
		          al.add(text);
		          // The weight is parsed from its string form, so a value that does not read as a
		          // float throws NumberFormatException.
		          fla.add(Float.parseFloat(weight));
	    	  }
	    }	          
	    }
	    // One group per matching attribute, each holding one word and weight per example in the
	    // same order.
	    numGroups = nextgroup;
	    String[][] words = new String[numGroups][];
	    float[][] weights = new float[numGroups][];
	    for (int k = 0; k < numGroups; k++){
	    	ArrayList<String> al = groupToWords.get(k);
		    TFloatArrayList fla = groupToWeights.get(k);
		    words[k] = al.toArray(new String[al.size()]);
		    weights[k] = fla.toArray();
	    }

		
	    int topK = getParameterAsInt(PARAMETER_TOP_K);
	    // The saved-wordles flag is not passed on; the path is used only when saving a frame with
	    // the space bar.
	    WordCramApplet appl = new WordCramApplet(words, weights, numGroups, topK, locSeed, seed, path);
		appl.init();
		
		JDialog dia = new JDialog();
		dia.add(appl, BorderLayout.CENTER);
		dia.pack();
		dia.setTitle("Word Cloud");
		// A modal dialog blocks doWork until the window is closed.
		dia.setModal(true);
		dia.setVisible(true);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> params = super.getParameterTypes();
		params.add(new ParameterTypeString(PARAMETER_WORD_ATTRIBUTE,
				"The name of the attribute that contains the words to plot.", "word"));
		params.add(new ParameterTypeString(PARAMETER_WEIGHT_ATTRIBUTE,
				"The name of the attribute that contains the weights of the words for the size plot.", "weight"));
		params.add(new ParameterTypeBoolean(PARAMETER_SAVE, 
					"Save worles locally?", false));
		params.add(new ParameterTypeDirectory(PARAMETER_PATH,
					"Path for wordle files.", "/home/jdoe/work/Datasets/ResultData/"));
		// Top k is at least 1, so the applet's threshold index never runs past the sorted array.
		params.add(new ParameterTypeInt(PARAMETER_TOP_K, "Top k", 1, Integer.MAX_VALUE, 10));
		params.addAll(RandomGenerator.getRandomGeneratorParameters(this));
		return params;
	}
	
	public static void main(String[] args) {
		String[][] w1 = new String[][]{{"Buch", "Tasche", "Auto"},
				               {"Buch", "Tasche", "Auto"},
				               {"Buch", "Tasche", "Auto"}};
		String[] w2 = new String[]{};
		String[] w3  = new String[]{};
		
		float[][] l1 = new float[][]{{.1f,.4f,.6f},{.1f,.4f,.6f},{.1f,.4f,.6f}};
		float[] l2 = new float[]{.4f,.1f,.6f};
		float[] l3 = new float[]{.6f,.4f,.1f};
		JDialog frame = new JDialog();
		WordCramApplet sketch = new WordCramApplet(w1, l1, 3);
		sketch.init();
		frame.add(sketch, BorderLayout.CENTER);
		frame.pack();
		frame.setModal(true);
		frame.setVisible(true);
	}

}
