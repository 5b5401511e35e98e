/*
 * Parses one string attribute of each example with a Stanford lexicalized parser and stores the
 * string form of the flattened tree in a new string attribute named "Parse Tree". The model comes
 * from the model-file parameter if that file exists, and otherwise from a built-in path chosen by
 * the language parameter. The append parameter decides the output. If it is set, the column is
 * added to the input example set and that set is delivered. If not, a new one-column table gets
 * one row per example and is delivered instead. getParameterTypes declares the parameters that
 * doWork reads.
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
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import edu.stanford.nlp.parser.lexparser.LexicalizedParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TreeTaggerOperator extends Operator {

	public static String PARAMETER_MODEL_FILE = "model";
	public static String PARAMETER_LANGUAGE = "language";
	/**
	 * The positions in LANGUAGES must match GERMAN and ENGLISH, because the category parameter
	 * yields the chosen index, which doWork compares with GERMAN.
	 */
	public static String LANGUAGES[] = new String[]{ "german", "english"};    
	public static int GERMAN = 0;
	public static int ENGLISH = 1;
	
	public static String PARAMETER_APPEND = "append";
	public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";
	

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort("example set");

	public TreeTaggerOperator(OperatorDescription description) {
		super(description);
		// The rule declares that the output port produces an ExampleSet; the override only
		// delegates to the base rule.
		GenerateNewMDRule n = new GenerateNewMDRule(output, ExampleSet.class) {

			@Override
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				return super.modifyMetaData(unmodifiedMetaData);
			}

		};
		getTransformer().addRule(n);
	}

	public void doWork() throws OperatorException {

		int l = getParameterAsInt(PARAMETER_LANGUAGE);
		
		
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class); 
		
		
		LexicalizedParser lp = null;
		File file = getParameterAsFile(PARAMETER_MODEL_FILE);
		// An existing model file wins whatever the language is; the built-in model for the chosen
		// language is used only when the file is missing. Every load caps sentence length at 200
		// words through -maxLength.
		if (!file.exists()) {
         	  
         	if (l == GERMAN)
				lp = LexicalizedParser.loadModel("/home/user/Downloads/stanford-parser-full-2014-01-04/edu/stanford/nlp/models/lexparser/germanPCFG.ser.gz","-maxLength", "200");
			else 
				lp = LexicalizedParser.loadModel("/home/user/Downloads/stanford-parser-full-2014-01-04/edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz","-maxLength", "200");
     		
		} else {
			String f = file.getAbsolutePath();
			 lp = LexicalizedParser.loadModel(f,"-maxLength", "200");
		}
		
		Attribute textAttribute = null;
		// Attributes are read from the first example, so the input must hold at least one example.
		Example tmpex = exampleSet.getExample(0);
		Attributes tmpattr = tmpex.getAttributes();
		String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
		// Among string-typed attributes, an empty name parameter selects the last one in iteration
		// order, and otherwise the one whose name matches; if none qualifies, textAttribute stays
		// null.
		for (Attribute att: tmpattr) {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
				
				if (colName.equals(""))
					textAttribute = att;
				else if (colName.equals(att.getName())) {
					textAttribute = att;
				}
			}
		}
		
		Attribute newAtt = AttributeFactory.createAttribute("Parse Tree", Ontology.STRING);
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(newAtt);
		
		boolean append = getParameterAsBoolean(PARAMETER_APPEND);
		MemoryExampleTable table = null; 
		DataRowFactory factory = null;
		
		// Without append, a separate table holds only the new column, so the output keeps none of
		// the input attributes. With append, the column is added to the shared example table and
		// registered as a regular attribute before any values are set.
		if (!append) {
			table = new MemoryExampleTable(attributeList);
			 factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
		} else {
			exampleSet.getExampleTable().addAttribute(newAtt);
			exampleSet.getAttributes().addRegular(newAtt);
		}
		for (int i=0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
			// Each text is parsed on its own, and the tree's string is stored as a nominal value
			// through the new attribute's mapping.
			String tagged = lp.parse(text).flatten().toString();

			if (!append) {
				// Rows are added in example order, so row i of the new table belongs to example i
				// of the input.
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);
				row.set(attributeList.get(0), attributeList.get(0).getMapping().mapString(tagged));
			}
			else {
				ex.setValue(newAtt, attributeList.get(0).getMapping().mapString(tagged));
			}
			
		}
		
		if (!append) {
			ExampleSet set = new SimpleExampleSet(table);	
		    output.deliver(set);
		} else {
			output.deliver(exampleSet);
		}
		

	}

	@Override
	public List<ParameterType> getParameterTypes() {

		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE, "Specify language for the parser.",LANGUAGES,GERMAN));
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE, "Attribute name of text columns of interest.","")); 
		
		
		// Append defaults to true, so by default the input set is extended rather than replaced.
		types.add(new ParameterTypeBoolean(PARAMETER_APPEND, "Shall sequence only be appended as additional attribute?", true));		
		// If the file at this default path does not exist, doWork falls back to the language
		// parameter, whose default is GERMAN.
		types.add(new ParameterTypeFile(PARAMETER_MODEL_FILE, "Choose File", ".gz", "/home/user/Downloads/stanford-parser-full-2014-01-04/edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz")); 
		
		
		
		return types;
	}
	 
	
}
