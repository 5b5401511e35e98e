/*
 * Converts each input example's text into a token table with one row per token, numbering the rows
 * by the 1-based position of their source example in a Batch column. doWork reads the example set,
 * loads a Stanford tagger when part-of-speech tagging is enabled and picks the text attribute. It
 * then either splits the text on sentence punctuation and whitespace or lets the preprocessor and
 * tagger produce the tokens plus a POS column. The new table is wrapped in an example set with
 * Batch as a special role and delivered on the output port; no label column is produced.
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

public class CoNLLFormatOperator extends Operator {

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

	public CoNLLFormatOperator(final OperatorDescription description) {
		super(description);
		// This rule declares that the output carries a newly generated ExampleSet; the override
		// passes the incoming metadata to the parent's handling unchanged.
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

		// This flag controls both loading the tagger and adding the third column, and the loop
		// below uses the tagger only in the branch where it exists.
		final boolean doPOSTagging = getParameterAsBoolean(PARAMETER_POS);

		final File file = getParameterAsFile(PARAMETER_MODEL_FILE);

		final int languageIndex = getParameterAsInt(PARAMETER_LANGUAGE);

		if (doPOSTagging) {
			// An existing model file wins; otherwise language index 0 selects the German path and
			// any other value the English one.
			if (!file.exists()) {
				// fall back to a built-in model path for the chosen language
				if (languageIndex == CoNLLFormatOperator.GERMAN) {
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
		// Only the first example is used to resolve the text attribute, which is then read from
		// every example.
		final Example tmpex = exampleSet.getExample(0);
		final String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);
		// An empty name makes every string-typed attribute overwrite the choice, so the last one
		// in iteration order is used.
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

		MemoryExampleTable table = null;
		final List<Attribute> attributeList = new ArrayList<>();
		// Columns are addressed by index below: 0 Batch, 1 Token and, only when tagging, 2 POS.
		attributeList.add(AttributeFactory.createAttribute("Batch", Ontology.INTEGER));
		attributeList.add(AttributeFactory.createAttribute("Token", Ontology.STRING));
		if (doPOSTagging) {
			attributeList.add(AttributeFactory.createAttribute("POS", Ontology.STRING));
		}

		table = new MemoryExampleTable(attributeList);
		// Rows are double arrays, so tokens and tags are stored as indices obtained from each
		// attribute's mapping.
		final DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');

		for (int i = 0; i < exampleSet.size(); i++) {
			final Example ex = exampleSet.getExample(i);

			final String text = ex.getValueAsString(textAttribute);

			if (!doPOSTagging) {
				// Sentence punctuation is dropped as a separator. Consecutive whitespace produces
				// empty tokens, and these are skipped.
				final String[] sent = text.split("\\.|\\!|\\?|,");
				for (final String s : sent) {
					final String[] tokens = s.split("\\s");
					for (final String t : tokens) {
						if (t.isEmpty()) {
							continue;
						}
						final DataRow row = factory.create(table.getNumberOfAttributes());
						// The 1-based example number groups all tokens of one text under the same
						// batch value.
						row.set(attributeList.get(0), i + 1);
						row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(t));
						table.addDataRow(row);
					}
				}
			} else {
				// The preprocessor yields sentences as token lists, and tagSentence returns
				// TaggedWords, which is why each result is cast to read its word and tag.
				final DocumentPreprocessor dp = new DocumentPreprocessor(new StringReader(text),
						DocumentPreprocessor.DocType.Plain);
				for (final List<HasWord> sentence : dp) {
					for (final HasWord word : tagger.tagSentence(sentence)) {
						final String tag = ((TaggedWord) word).tag();
						final String t = ((TaggedWord) word).word();
						final DataRow row = factory.create(table.getNumberOfAttributes());
						row.set(attributeList.get(0), i + 1);
						row.set(attributeList.get(1), attributeList.get(1).getMapping().mapString(t));
						// Column 2 exists only when tagging is on, which is the only case that
						// reaches this branch.
						row.set(attributeList.get(2), attributeList.get(2).getMapping().mapString(tag));
						table.addDataRow(row);
					}
				}
			}
		}
		// Marking Batch as a special role lets later operators treat it as the grouping column
		// rather than as a regular attribute.
		final ExampleSet set = new SimpleExampleSet(table);
		set.getAttributes().setSpecialAttribute(attributeList.get(0), "batch");

		output.deliver(set);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		final List<ParameterType> types = super.getParameterTypes();
		ParameterType type = new ParameterTypeString(PARAMETER_ATTRIBUTE, "The attribute of the text.");
		types.add(type);

		types.add(new ParameterTypeCategory(PARAMETER_LANGUAGE, "Specify language for the parser.", LANGUAGES,
				CoNLLFormatOperator.GERMAN));

		// Tagging is off by default, so the model file and language take effect only once it is
		// enabled.
		type = new ParameterTypeBoolean(PARAMETER_POS, "Do add part of speech tagging?.", false, false);
		types.add(type);

		// The default model path matches the German fallback used when the chosen file does not
		// exist.
		type = new ParameterTypeFile(PARAMETER_MODEL_FILE, "Choose File", ".tagger",
				"/home/user/Downloads/stanford-postagger-full-2014-01-04/models/german-fast.tagger");
		types.add(type);

		return types;
	}

}
