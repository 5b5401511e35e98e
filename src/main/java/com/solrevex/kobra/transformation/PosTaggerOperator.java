/*
 * Runs the Stanford maximum-entropy part-of-speech tagger over each cell of one string column.
 * doWork loads a tagger from the chosen model file, or from a built-in German or English model
 * path when that file does not exist. It then picks the text column and tags each text after
 * stripping underscores and ampersands. If append is off, it builds a new one-column table of the
 * full tagged strings. If append is on, it adds a "PoS Sequence" attribute holding only the tag
 * sequence to the input set. The matching set goes to the output.
 */
package com.solrevex.kobra.transformation;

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

import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Tags the cells of a text column with the Stanford PoS tagger.
 */
public class PosTaggerOperator extends Operator {

	
	/**
	 * The tagger model file.
	 */
	public static String PARAMETER_MODEL_FILE = "model";
	
	
	public static String PARAMETER_LANGUAGE = "language";
	
	public static String[] LANGUAGES = {"german", "english"};
	
	
	/**
	 * These are indices into LANGUAGES, because the category parameter yields the position of the
	 * chosen entry; GERMAN must stay 0 to match "german".
	 */
	public static int GERMAN = 0;
	
	public static int ENGLISH = 1;

	

	/**
	 * The column containing the text.
	 */
	public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";
	
	/**
	 * Whether the PoS sequence is appended to the input example set.
	 */
	public static String PARAMETER_APPEND = "append";


	
	private final InputPort exampleSetInput = getInputPorts().createPort(
			"example set", ExampleSet.class);

	private final OutputPort output = getOutputPorts().createPort(
			"example set");

	
	
	public PosTaggerOperator(OperatorDescription description) {
		super(description);
		GenerateNewMDRule n = new GenerateNewMDRule(output,
				ExampleSet.class) {
			@Override
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {
				return super.modifyMetaData(unmodifiedMetaData);
			}
		};
		getTransformer().addRule(n);
	}

	public void doWork() throws OperatorException {
		// The index of the chosen language is used only when the model file does not exist.
		int l = getParameterAsInt(PARAMETER_LANGUAGE);
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

		MaxentTagger tagger = null;
		File file = getParameterAsFile(PARAMETER_MODEL_FILE);
		// With no usable model file, any index other than GERMAN selects the English model.
		if (!file.exists()){
			if (l == GERMAN)
				tagger = new MaxentTagger("/home/jdoe/Downloads/stanford-postagger-full-2014-10-31/models/german-fast.tagger");
			else
				tagger = new MaxentTagger("/home/jdoe/Downloads/stanford-postagger-full-2014-10-31/models/english-bidirectional-distsim.tagger");
		}
		else {
			String f = file.getAbsolutePath();
			tagger = new MaxentTagger(f);
		}
		com.solrevex.example.Attribute textAttribute = null;
		Example tmpex = exampleSet.getExample(0);
		com.solrevex.example.Attributes tmpattr = tmpex.getAttributes();
		String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
		// The same choice as for the thesaurus words applies: with an empty name the last string
		// attribute wins, otherwise the one whose name matches exactly.
		for (com.solrevex.example.Attribute att : tmpattr){
			

			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(
					att.getValueType(), com.solrevex.tools.Ontology.STRING)) {
				if (colName.equals("")){				
					textAttribute = att;
				} else {
					if (colName.equals(att.getName()))
						textAttribute = att;
				}				
			}
		}
		com.solrevex.example.Attribute newAtt = 
				AttributeFactory.createAttribute("PoS Sequence", com.solrevex.tools.Ontology.STRING);
		List<com.solrevex.example.Attribute> attributeList = new ArrayList<com.solrevex.example.Attribute>();
		attributeList.add(newAtt);
		boolean append = getParameterAsBoolean(PARAMETER_APPEND);
		MemoryExampleTable table = null;
		DataRowFactory factory = null;
		if (!append){
			table = new MemoryExampleTable(attributeList);
			factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY,
					'.');
		} else {
			// In append mode the new attribute is added to the input's underlying table and
			// registered as a regular attribute, so the input set itself is changed and delivered.
			exampleSet.getExampleTable().addAttribute(newAtt);
			exampleSet.getAttributes().addRegular(newAtt);
		}
		for (int i = 0; i < exampleSet.size(); i++){
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
			// "&&" is checked before stripping, because stripping removes every ampersand.
			// Underscores are removed because the tagger joins each word and tag with "_", which
			// the append branch splits on.
			boolean containsCo = text.contains("&&");
			// remove underscores and ampersands before tagging
			text = text.replaceAll("[_&]", "");
			String tagged = tagger.tagString(text);
			if (!append){			
				DataRow row = factory.create(table.getNumberOfAttributes());
				table.addDataRow(row);			
				
				// A text that held "&&" gets its tagged string prefixed with "CO ".
				if (containsCo)
					row.set(
							attributeList.get(0),
							attributeList.get(0).getMapping()
									.mapString("CO " + tagged));
				else
					row.set(
							attributeList.get(0),
							attributeList.get(0).getMapping()
									.mapString(tagged));
			} else {
				// Each token has the form word_TAG, and only the part after the first underscore
				// is kept. Example: "Das_ART Haus_NN" with "&&" gives "CO  ART NN", and without it
				// " ART NN" with a leading space.
				String[] tokens = tagged.split(" ");
				String pos = containsCo ? "CO ": "";
				for (String s : tokens){
					String[] tks = s.split("_");
					if (tks.length > 1)
						pos += " "+tks[1];
				}
				// The value is mapped through the nominal mapping of newAtt, which is the only
				// entry in attributeList.
				ex.setValue(newAtt, attributeList.get(0)
				.getMapping()
				.mapString(pos));
			}
			
		}
		// The output is a new table when append is off, and the modified input set when it is on.
		if (!append){
			ExampleSet set = new SimpleExampleSet(table);
			output.deliver(set);
		} else {
			output.deliver(exampleSet);
		}
		
			
	}

		

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

	
		// The default index 0 selects German.
		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE,
				"Specify language for the parser.",
				LANGUAGES, 0));
		
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,
				"Attribute name of text columns of interest.", ""));
		
		// Append defaults to true, so by default only the tag sequence is added to the input set.
		types.add(new ParameterTypeBoolean(PARAMETER_APPEND,
				"Shall sequence only be appended as additional attribute?", true));

		ParameterType type = new ParameterTypeFile(
				PARAMETER_MODEL_FILE, "Choose File", ".tagger",
				"/home/jdoe/Downloads/stanford-postagger-full-2014-10-31/models/german-fast.tagger");
		types.add(type);
		return types;
	}
}
