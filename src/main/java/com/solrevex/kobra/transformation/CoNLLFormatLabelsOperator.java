/*
 * Turns each input example's text into a CoNLL-like token table with one row per token, giving the
 * token wrapped in start/end marker strings the example's label and every other token "O". doWork
 * reads the example set, loads a part-of-speech tagger if needed and picks the text attribute,
 * then fills a new in-memory table whose Batch column holds the 1-based number of the source
 * example. Without tagging, tokens come from splitting on sentence punctuation and whitespace.
 * With tagging, a Stanford document preprocessor and tagger produce the tokens and tags, and the
 * labeled token is found by its character offset. The result goes out with Batch and Label as
 * special roles.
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

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jregex.Pattern;

public class CoNLLFormatLabelsOperator extends Operator {

	public static String PARAMETER_WORDREGEX = "Regex";
	public static String PARAMETER_POS_OR_CHAR = "pos_or_char";
	public static String PARAMETER_START_CHAR = "start_char";
	public static String PARAMETER_END_CHAR = "end_char";
	public static String PARAMETER_START_POS = "start_pos";
	public static String PARAMETER_END_POS = "end_posr";
	public static String PARAMETER_TOKENIZATION = "token";
	public static String[] TOKENIZATIONS = { "spaces", "words" };

	public static String PARAMETER_LANGUAGE = "language";
	public static String PARAMETER_ATTRIBUTE = "attribute";
	public static String PARAMETER_POS = "pos";

	public static String[] LANGUAGES = { "german", "english" };

	public static String PARAMETER_MODEL_FILE = "model";

	public static int GERMAN = 0;
	public static int ENGLISH = 1;

	/**
	 * The input set is read once per doWork call, and the generated token table is delivered on
	 * the output port.
	 */
	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort("example set");

	public CoNLLFormatLabelsOperator(final OperatorDescription description) {
		super(description);
		// This rule declares that the output carries a newly generated ExampleSet; the override
		// hands the incoming metadata straight to the parent's handling.
		final GenerateNewMDRule n = new GenerateNewMDRule(output, ExampleSet.class) {

			@Override
			public MetaData modifyMetaData(final MetaData unmodifiedMetaData) {

				return super.modifyMetaData(unmodifiedMetaData);
			}

		};
		getTransformer().addRule(n);
	}

	/**
	 * This method must be implemented and perform the actual work of the
	 * operator.
	 *
	 * @throws OperatorException
	 *             if the operator was not able to finish the work
	 *             successfully.
	 */
	@Override
	public void doWork() throws OperatorException {
		final ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

		MaxentTagger tagger = null;

		// This flag decides whether a tagger is loaded and whether a fourth POS column exists, so
		// the loop below uses the tagger only in the branch where it was created.
		final boolean doPOSTagging = getParameterAsBoolean(PARAMETER_POS);

		final File file = getParameterAsFile(PARAMETER_MODEL_FILE);

		final int languageIndex = getParameterAsInt(PARAMETER_LANGUAGE);

		if (doPOSTagging) {
			// A model file that exists on disk takes precedence; otherwise the language category
			// picks a fixed model path (index 0 German, any other value English).
			if (!file.exists()) {
				// fall back to a built-in model path for the chosen language
				if (languageIndex == CoNLLFormatLabelsOperator.GERMAN) {
					tagger = new MaxentTagger(
							"/home/user/Downloads/stanford-postagger-full-2014-01-04/models/german-fast.tagger");
				} else {
					tagger = new MaxentTagger(
							"/home/user/Downloads/stanford-postagger-full-2014-01-04/models/english-bidirectional-distsim.tagger");
				}
			} else {
				final String f = file.getAbsolutePath();
				tagger = new MaxentTagger(f);
			}
		}

		Attribute textAttribute = null;
		// The text attribute is looked up on the first example only and then used to read every
		// example.
		final Example tmpex = exampleSet.getExample(0);
		final String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		// With an empty attribute name, all attributes are scanned and each string-typed one
		// overwrites the last, so with several text columns the final one in iteration order is
		// used.
		if (attribute.equals("")) {
			final Attributes tmpattr = tmpex.getAttributes();
			final Iterator<Attribute> it = tmpattr.iterator();
			while (it.hasNext()) {
				final Attribute att = it.next();
				if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
					textAttribute = att;
				}
			}
		} else {
			textAttribute = tmpex.getAttributes().get(attribute);
		}

		// The input's label attribute supplies the tag for the marked token of each example.
		final Attribute attLabel = exampleSet.getAttributes().getLabel();

		MemoryExampleTable table = null;
		final List<Attribute> attributeList = new ArrayList<>();
		// Column order is fixed at 0 Batch, 1 Token, 2 Label and 3 POS (only when tagging); the
		// loop below addresses columns by these indices.
		attributeList.add(AttributeFactory.createAttribute("Batch", Ontology.INTEGER));
		attributeList.add(AttributeFactory.createAttribute("Token", Ontology.STRING));
		attributeList.add(AttributeFactory.createAttribute("Label", Ontology.STRING));
		if (doPOSTagging) {
			attributeList.add(AttributeFactory.createAttribute("POS", Ontology.STRING));
		}

		table = new MemoryExampleTable(attributeList);
		// Rows are double arrays, so string values are stored as the indices that each attribute's
		// mapping returns from mapString.
		final DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		final String start = getParameterAsString(PARAMETER_START_CHAR);
		final String end = getParameterAsString(PARAMETER_END_CHAR);

		final Pattern pexpression = new Pattern("\\W");

		for (int i = 0; i < exampleSet.size(); i++) {
			final Example ex = exampleSet.getExample(i);

			String text = ex.getValueAsString(textAttribute);
			final String label = ex.getValueAsString(attLabel);

			if (!doPOSTagging) {
				int pos_start = text.indexOf(start) + start.length();
				int pos_end = text.indexOf(end) - 1;
				// Splitting on '.', '!', '?' and ',' drops those characters: "Hi, <$$>Bob</$$>."
				// gives "Hi" and " <$$>Bob</$$>", and the whitespace split then yields "Hi", an
				// empty string and "<$$>Bob</$$>".
				final String[] sent = text.split("\\.|\\!|\\?|,");
				for (final String s : sent) {
					final String[] tokens = s.split("\\s");
					for (final String t : tokens) {
						// Leading or repeated whitespace produces empty strings, and no row is
						// written for them.
						if (!t.isEmpty()) {
							final DataRow row = factory.create(table.getNumberOfAttributes());
							// A token is labeled only when it carries both markers itself, so a
							// marked span containing a space splits into tokens that each lack one
							// marker and get "O"; both marker strings are removed from the stored
							// token.
							if (t.startsWith(start) && t.endsWith(end)) {
								row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(label));
								row.set(attributeList.get(1), attributeList.get(1).getMapping()
										.mapString(t.replace(start, "").replace(end, "")));
							} else {
								row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString("O"));
								row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(t));
							}
							// Batch groups all rows of one text by the 1-based position of its
							// source example.
							row.set(attributeList.get(0), i + 1);
							table.addDataRow(row);
						}
					}
				}
			} else {
				int pos_start = text.indexOf(start);
				text = text.replace(start, "");
				int pos_end = text.indexOf(end) - 1;
				text = text.replace(end, "");
				// The preprocessor splits the cleaned text into sentences of tokens, and
				// tagSentence returns each token as a TaggedWord with its tag and its character
				// offsets in that text.
				final DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text),
						DocumentPreprocessor.DocType.Plain);
				for (final List<HasWord> sentence : dp) {
					for (final HasWord word : tagger.tagSentence(sentence)) {
						// The tagged word's own parts, as a token may hold a slash itself.
						final String tag = ((TaggedWord) word).tag();
						final String t = ((TaggedWord) word).word();
						final DataRow row = factory.create(table.getNumberOfAttributes());
						// The label goes only to the token whose begin offset equals the
						// precomputed one; the markers are already gone from the text, so the
						// replace calls change the token only if it still holds marker text.
						if (((TaggedWord) word).beginPosition() == pos_start) {
							row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(label));
							row.set(attributeList.get(1), attributeList.get(1).getMapping()
									.mapString(t.replace(start, "").replace(end, "")));
						} else {
							row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString("O"));
							row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(t));
						}
						row.set(attributeList.get(0), i + 1);
						// Column 3 exists only because tagging is on in this branch.
						row.set(attributeList.get(3), attributeList.get(3).getMapping().mapString(tag));
						table.addDataRow(row);
					}
				}
			}
		}
		// Batch and label roles let later operators group rows by source text and find Label as
		// the label attribute.
		final ExampleSet set = new SimpleExampleSet(table);
		set.getAttributes().setSpecialAttribute(attributeList.get(0), "batch");
		set.getAttributes().setSpecialAttribute(attributeList.get(2), "label");

		output.deliver(set);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = super.getParameterTypes();

		// The marker strings default to "<$$>" and "</$$>"; the non-tagging branch matches them
		// against token starts and ends, and the tagging branch against the raw text.
		ParameterType type = new ParameterTypeString(PARAMETER_START_CHAR,
				"Character expression indicating begin of word of interest.", "<$$>");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_END_CHAR, "Character expression indicating end of word of interest.",
				"</$$>");
		types.add(type);

		type = new ParameterTypeString(PARAMETER_ATTRIBUTE, "The attribute of the text.");
		types.add(type);

		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE, "Specify language for the parser.", LANGUAGES,
				CoNLLFormatLabelsOperator.GERMAN));

		// Tagging is off by default, so no tagger is loaded and the model file is ignored unless
		// this is enabled.
		type = new ParameterTypeBoolean(PARAMETER_POS, "Do add part of speech tagging?.", false, false);
		types.add(type);

		// The default model path is the same as the German fallback used when the chosen file does
		// not exist.
		type = new ParameterTypeFile(PARAMETER_MODEL_FILE, "Choose File", ".tagger",
				"/home/user/Downloads/stanford-postagger-full-2014-01-04/models/german-fast.tagger");
		types.add(type);

		return types;
	}

}
