/*
 * Writes the texts of one string column into two Lucene indexes in the same directory with the
 * Palmetto corpus library. If the second index reports success, it also builds a histogram over
 * the stored document lengths. doWork picks the text column, rebuilds each text from its
 * space-split tokens and feeds the texts to a simple index creator. It feeds text-and-length
 * documents to a position-storing creator, then passes the input example set unchanged to the
 * output. The rule added in the constructor declares an example set on the output port.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDirectory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.aksw.palmetto.corpus.lucene.creation.IndexableDocument;
import org.aksw.palmetto.corpus.lucene.creation.LuceneIndexHistogramCreator;
import org.aksw.palmetto.corpus.lucene.creation.PositionStoringLuceneIndexCreator;
import org.aksw.palmetto.corpus.lucene.creation.SimpleLuceneIndexCreator;

/**
 * Builds Palmetto Lucene indexes and a length histogram from a text column.
 */
public class PalmettoLuceneIndexOperator extends Operator {

	
	
	/**
	 * Storage path
	 */
	public static String PARAMETER_PATH = "path";

	/**
	 * The column containing the text.
	 */
	public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";

	
	private final InputPort exampleSetInput = getInputPorts().createPort(
			"example set", ExampleSet.class);

	private final OutputPort output = getOutputPorts().createPort(
			"example set");

	
	
	public PalmettoLuceneIndexOperator(OperatorDescription description) {
		super(description);
		// The override only delegates to the superclass, so the rule just marks the output as
		// carrying an example set.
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
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

		com.solrevex.example.Attribute textAttribute = null;
		Example tmpex = exampleSet.getExample(0);
		com.solrevex.example.Attributes tmpattr = tmpex.getAttributes();
		String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
		// With an empty name the last string attribute of the first example wins; with a name,
		// only a string attribute of that exact name is chosen. If nothing matches, textAttribute
		// stays null.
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
				
		String path = getParameterAsString(PARAMETER_PATH);
		ArrayList<String> textList = new ArrayList<String>();
		ArrayList<IndexableDocument> docList = new ArrayList<IndexableDocument>();
		for (int i = 0; i < exampleSet.size(); i++){
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
			// Splitting on single spaces keeps empty tokens between doubled spaces. Example: " a
			// b" gives 4 tokens and the stored text "a  b", because rejoining and trimming only
			// drops the leading and trailing spaces.
			String[] tokens = text.split(" ");
			String t = "";
			for (String s : tokens){
				t += s +" ";
			}
			t = t.trim();
			textList.add(t);
			// The token count is stored as the document length, which the length field and the
			// histogram below are built from.
			IndexableDocument doc = new IndexableDocument(t, tokens.length);
			docList.add(doc);
		}
		// Both creators write into the directory named by the path parameter.
		SimpleLuceneIndexCreator creator = new SimpleLuceneIndexCreator("text");
		creator.createIndex(new File(path), textList.iterator());
		
		final PositionStoringLuceneIndexCreator creator2 = new PositionStoringLuceneIndexCreator("text", "length");		
		final File indexDir=new File(path);
		// The histogram is built only when the position-storing index was created successfully;
		// otherwise the operator still delivers its input.
		if (creator2.createIndex(indexDir, docList.iterator()) == true) {
			final LuceneIndexHistogramCreator histogramCreator = new LuceneIndexHistogramCreator("length");
			histogramCreator.createLuceneIndexHistogram(indexDir.getAbsolutePath());			
		}
		output.deliver(exampleSet);
		
		
	}

		

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();

		
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,
				"Attribute name of text columns of interest.", ""));

		// Directory parameter naming where both indexes and the histogram are written.
		ParameterType type = new ParameterTypeDirectory(
				PARAMETER_PATH, "Choose directory",
				"/home/jdoe/Downloads/");
		types.add(type);
		return types;
	}
}
