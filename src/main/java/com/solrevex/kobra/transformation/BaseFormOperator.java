/*
 * Lemmatizes a text attribute word by word into a new string attribute named "morph", which is
 * added to the input example set before that same set is delivered. doWork loads a part-of-speech
 * tagger, picks the text attribute, then for each example tags every space-separated token and
 * lemmatizes each word_tag pair. Lemmas of tokens already tagged in this run are cached by token.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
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
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeFile;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import edu.stanford.nlp.ling.WordLemmaTag;
import edu.stanford.nlp.ling.WordTag;
import edu.stanford.nlp.process.Morphology;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BaseFormOperator extends Operator {

	public static String PARAMETER_MODEL_FILE = "model";

	public static String PARAMETER_LANGUAGE = "language";

	/**
	 * GERMAN and ENGLISH equal the positions of these names, which is the index the language
	 * category parameter returns.
	 */
	public static String[] LANGUAGES = new String[] { "german", "english" };

	public static int GERMAN = 0;

	public static int ENGLISH = 1;

	public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";

	public static String PARAMETER_APPEND = "append";

	private final InputPort exampleSetInput = getInputPorts().createPort(
			"example set", ExampleSet.class);
	
	private final OutputPort output = (OutputPort) getOutputPorts().createPort(
			"example set");

	public BaseFormOperator(OperatorDescription description) {
		super(description);
		GenerateNewMDRule generateRule = new GenerateNewMDRule(output,
				ExampleSet.class) {

			@Override
			public MetaData modifyMetaData(MetaData unmodifiedMetaData) {

				return super.modifyMetaData(unmodifiedMetaData);
			}

		};
		getTransformer().addRule(generateRule);
	}

	@Override
	public void doWork() throws OperatorException {

		int language = this.getParameterAsInt(PARAMETER_LANGUAGE);
		ExampleSet exampleSet = (ExampleSet) exampleSetInput
				.getData(ExampleSet.class);

		MaxentTagger tagger = null;
		File file = getParameterAsFile(PARAMETER_MODEL_FILE);
		// When the chosen model file does not exist, a fixed tagger path is picked by language;
		// otherwise the file is loaded by its absolute path.
		if (!file.exists()) {
			if (language == GERMAN) {
				tagger = new MaxentTagger(
						"/home/someuser/Downloads/stanford-postagger-full-2014-01-04/models/german-fast.tagger");
			} else {
				tagger = new MaxentTagger(
						"/home/someuser/Downloads/stanford-postagger-full-2014-01-04/models/english-bidirectional-distsim.tagger");
			}
		} else {
			String absolutePath = file.getAbsolutePath();
			tagger = new MaxentTagger(absolutePath);
		}

		Attribute textAttribute = null;

		// The attributes are read from the first example, so the example set must not be empty.
		Example tmpex = exampleSet.getExample(0);
		Attributes tmpattr = tmpex.getAttributes();

		String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);

		// Only attributes whose value type passes isA against 5 are candidates: an empty name
		// selects the last candidate, and a given name selects the candidate with that name. With
		// no match, textAttribute stays null.
		for (Attribute att : tmpattr) {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), 5)) {
				if (colName.equals("")) {
					textAttribute = att;
				} else {
					if (colName.equals(att.getName())) {

						textAttribute = att;
					}
				}
			}
		}

		Attribute newAtt = AttributeFactory.createAttribute("morph", Ontology.STRING);
		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(newAtt);

		this.getParameterAsBoolean(PARAMETER_APPEND);

		MemoryExampleTable table = null;
		DataRowFactory factory = null;

		// The new attribute is added both to the underlying table and to the regular attributes,
		// so the input set itself gains the column.
		exampleSet.getExampleTable().addAttribute(newAtt);
		exampleSet.getAttributes().addRegular(newAtt);

		HashMap<String, String> map = new HashMap<String, String>();

		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			String texts = ex.getValueAsString(textAttribute);
			// Removing underscores keeps them out of the words, so splitting a tagged token on '_'
			// separates word from tag; ampersands are removed too. Splitting on single spaces
			// makes consecutive spaces yield empty tokens.
			texts = texts.replaceAll("[_&]", "");

			String[] textTokens = texts.split(" ");

			String lemma = "";

			for (String text : textTokens) {
				// Tokens whose tagging produced no word_tag pair are never cached, so they are
				// tagged again each time they appear.
				if (map.containsKey(text)) {
					lemma = lemma + map.get(text) + " ";
				} else {
					String tagged = tagger.tagString(text);

					// A single input token can yield several tagged tokens. All their lemmas are
					// appended, and the cache keeps them joined.
					String[] tokens = tagged.split(" ");
					int start = lemma.length();
					StringReader reader = new StringReader(tagged);
					Morphology morphology = new Morphology(reader);

					for (String token : tokens) {
						if (token.contains("_")) {

							WordTag wordTag = new WordTag(token.split("_")[0]);
							wordTag.setTag(token.split("_")[1]);
							WordLemmaTag wordLemmaTag = morphology
									.lemmatize(wordTag);
							lemma += wordLemmaTag.lemma() + " ";
							// start marks where this token's lemmas begin, and dropping the last
							// character strips the trailing space: lemma "x y " with start 2
							// caches "y".
							map.put(text, lemma.substring(start, lemma.length() - 1));
						}

					}
				}
			}

			// The stored string keeps its trailing space, and mapString turns it into the nominal
			// index that setValue stores.
			ex.setValue(attributeList.get(0),
					attributeList.get(0).getMapping().mapString(lemma));
		}

		output.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Defaults are German, an empty text attribute name (the last candidate is taken), and a
		// German tagger file with the .tagger extension.
		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE,
				"Specify language for the parser.", LANGUAGES, 0));
		types.add(new ParameterTypeString(PARAMETER_TEXT_ATTRIBUTE,
				"Attribute name of text columns of interest.", ""));

		types.add(new ParameterTypeFile(
				PARAMETER_MODEL_FILE,
				"Choose File",
				".tagger",
				"/home/someuser/Downloads/stanford-postagger-full-2014-01-04/models/german-fast.tagger"));

		return types;
	}
}
