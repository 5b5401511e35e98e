/*
 * Replaces the columns of a numeric example set by one column per lemma of the column names,
 * adding up the values of columns whose names share a lemma. A MaxentTagger tags each attribute
 * name and Morphology lemmatizes the tagged tokens. This first pass fills a name-to-lemma map and
 * a lemma-to-column map, and it delivers the word list on the second output. A second pass goes
 * through every example, sums its values per lemma and writes one row of the new matrix.
 */
package com.solrevex.kobra.transformation;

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
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.tools.Ontology;

import edu.stanford.nlp.ling.WordLemmaTag;
import edu.stanford.nlp.ling.WordTag;
import edu.stanford.nlp.process.Morphology;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class BasewordFormatter extends Operator {

	private final InputPort input = getInputPorts().createPort("example set");
	private final OutputPort output = getOutputPorts().createPort("example set term-document matrix of base forms");
	/**
	 * Holds one row per distinct lemma: the first attribute name that produced it and an ID
	 * counted from 1.
	 */
	private final OutputPort output2 = getOutputPorts().createPort("example set of base form words");
	
	public static final String PARAMETER_AUGMENT = "augment words";
	

	public BasewordFormatter(OperatorDescription description) {
		super(description);
	}
	
	public static String PARAMETER_MODEL_FILE = "model";
	public static String PARAMETER_LANGUAGE = "language";	
	/**
	 * The language parameter returns an index into this array, which is why GERMAN is 0 and
	 * ENGLISH is 1.
	 */
	public static String LANGUAGES[] = {"german","english"};
	public static int GERMAN = 0;
	public static int ENGLISH = 1;

	public void doWork() throws OperatorException {
		getParameterAsBoolean(PARAMETER_AUGMENT);
		String textAttribute = "";
		int rows = 0;
		List<Attribute> attributeList2 = new ArrayList<Attribute>();
		// The Word column stores the original attribute name through the attribute's nominal
		// mapping, not the lemma.
		attributeList2.add(AttributeFactory.createAttribute("Word", Ontology.STRING));
		attributeList2.add(AttributeFactory.createAttribute("ID", Ontology.NUMERICAL));
		
		MemoryExampleTable table2 = new MemoryExampleTable(attributeList2);
		
		ExampleSet exampleSet = input.getData(ExampleSet.class);
		
		// The attributes are read from the first example, so the input must hold at least one
		// example.
		Example ex = exampleSet.getExample(0);
		Attributes attr = ex.getAttributes();
		
		int nextAtt = 0;
		DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,'.');
		// Maps each attribute name to its lemma and is read back in the summing pass.
		HashMap<String,String> map = new HashMap<String,String>();
		
	    MaxentTagger tagger = null;
	    
	    
	    /* fall back to a built-in model path if the chosen file does not exist */
	    int l = getParameterAsInt(PARAMETER_LANGUAGE);
		File file =  getParameterAsFile(PARAMETER_MODEL_FILE);
		if (!file.exists()){
			// The language choice only matters when the model file is missing; an existing file
			// decides the model by itself.
			if (l == GERMAN)
				tagger = new MaxentTagger("/home/jdoe/work/Libraries/stanford-postagger-full-2014-01-04/models/german-fast.tagger");
			else
				tagger = new MaxentTagger("/home/jdoe/work/Libraries/stanford-postagger-full-2014-01-04/models/english-bidirectional-distsim.tagger");
		} else {
    	 String f = file.getAbsolutePath();
     	tagger = new MaxentTagger(f);
		}
		
	    
	    
	    
	    /* lemmatize every attribute name and collect the distinct lemmas */
	    HashSet<String> set = new HashSet<String>();
	    List<Attribute> attributeList = new ArrayList<Attribute>();
	    int next = 0;
	    // next and attributeList grow together, so the value stored here is the index of the
	    // lemma's column in attributeList and in the output table.
	    TObjectIntHashMap<String> lemmaToId = new TObjectIntHashMap<String>();
		for (Attribute att : attr){ 
			String text = att.getName();
		
		    
		    // Each attribute name is tagged as a whole; every word_tag token of the tagger output
		    // is cut at its last underscore and the lemmas of all tokens are joined by spaces.
		    String tagged = tagger.tagString(text);
		    StringReader sr = new StringReader(tagged);
		    Morphology mo = new Morphology(sr);
		    StringBuilder sb = new StringBuilder();
		    // Example: the token "foo_bar_NN" splits at its last underscore into the word
		    // "foo_bar" and the tag "NN", so underscores inside a word survive.
		    for (String token : tagged.trim().split("\\s+")) {
		    	int sep = token.lastIndexOf('_');
		    	WordTag wt = new WordTag(sep < 0 ? token : token.substring(0, sep));
		    	// A token without an underscore is lemmatized with an empty tag.
		    	wt.setTag(sep < 0 ? "" : token.substring(sep + 1));
		    	WordLemmaTag wlt = mo.lemmatize(wt);
		    	if (sb.length() > 0)
		    		sb.append(' ');
		    	sb.append(wlt.lemma());
		    }
		    String lemma = sb.toString();
		    map.put(att.getName(), lemma);
		    
			// Only the first name that yields a given lemma creates a row and a column; if "Haus"
			// and "Häuser" both yield "Haus", one column results and the word row keeps "Haus".
			if (!set.contains(lemma)){
				set.add(lemma);
				DataRow row = factory.create(table2.getNumberOfAttributes());
				row.set(attributeList2.get(0), attributeList2.get(0).getMapping().mapString(att.getName()));
				// The pre-increment makes IDs 1, 2, 3, … while the column index from next starts
				// at 0, so ID equals column index plus one.
				row.set(attributeList2.get(1),++nextAtt);
				table2.addDataRow(row);
				attributeList.add(AttributeFactory.createAttribute(lemma, Ontology.NUMERICAL));
				lemmaToId.put(lemma, next);
				next++;
			}
		} 
		// The word list is delivered before the matrix is built.
		ExampleSet set2 = new SimpleExampleSet(table2);
		output2.deliver(set2);
		
		/* sum up the values of all attributes sharing the same lemma */
		TObjectDoubleHashMap<String> lemmaToFeature = new TObjectDoubleHashMap<String>() ;
		
			MemoryExampleTable table = new MemoryExampleTable(attributeList);
			double dataRow[] = new double[3];
			for (int i = 0;i<exampleSet.size();i++){
				// Cleared per example so that sums never carry over from the previous row.
				lemmaToFeature.clear();
				ex = exampleSet.getExample(i);
				attr = ex.getAttributes();
				nextAtt = 0;
			for (Attribute att :attr){
				// The lookup finds a lemma only because every example is assumed to carry the same
				// attribute names as the first one.
				String lemma = map.get(att.getName());
				double n = 0.0;
				if (lemmaToFeature.contains(lemma))
					n = lemmaToFeature.get(lemma);
				
				// Example: Haus=2 and Häuser=3 both map to "Haus", giving lemmaToFeature {Haus:
				// 5.0}.
				lemmaToFeature.put(lemma, n+ex.getValue(att));
			}
			
			DataRow row = factory.create(table.getNumberOfAttributes());
			table.addDataRow(row);
			for (String lemma: lemmaToFeature.keys(new String[0])){ 
			 	// The ID gives the column in attributeList, which is also the column order of the
			 	// matrix table.
			 	int id = lemmaToId.get(lemma);
				row.set(attributeList.get(id), lemmaToFeature.get(lemma));
			}
		
			}
			
		// The matrix has one row per input example, in the input order.
		output.deliver(new SimpleExampleSet(table));	
	}


	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// The default index 0 selects german.
		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE, "Specify language for the parser.", LANGUAGES, 0));
		// The file chooser filters for ".tagger" files, and its default is the German fast model.
		types.add(new ParameterTypeFile(PARAMETER_MODEL_FILE, "Choose File", 
				".tagger",
				"/home/jdoe/work/Libraries/stanford-postagger-full-2014-01-04/models/german-fast.tagger")
					
				);
		return types;
	}
}
