/*
 * Keeps only the examples whose text value fully matches a jregex query. doWork picks a string
 * attribute and tests each example's value against the compiled pattern. It marks the matches in a
 * two-block partition and delivers block 1 as a view over the input, while an empty input set
 * passes through unchanged. getParameterTypes exposes the query and the attribute name as plain
 * strings, plus a configuration entry backed by PosTaggedFeaturesPanel.
 */
package com.solrevex.kobra.filter;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.Partition;
import com.solrevex.example.set.SplittedExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.kobra.inter.PosTaggedFeaturesPanel;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeConfiguration;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

import jregex.Matcher;
import jregex.Pattern;

public class PosFilterOperator extends Operator {

	public static String PARAMETER_LANGUAGE = "language";
	public static String[] LANGUAGES = { "german", "english" };
	/**
	 * GERMAN and ENGLISH are positions in LANGUAGES: LANGUAGES[GERMAN] is "german" and
	 * LANGUAGES[ENGLISH] is "english".
	 */
	public static int GERMAN = 0;
	public static int ENGLISH = 1;
	public static String PARAMETER_QUERY = "query";
	public static String PARAMETER_TEXT_ATTRIBUTE = "text attribute";
	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort output = getOutputPorts().createPort("example set");

	public PosFilterOperator(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		String query = this.getParameterAsString(PosFilterOperator.PARAMETER_QUERY);
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

		if (exampleSet.size() == 0) {
			output.deliver(exampleSet);
			return;
		}

		// determine an instance of the text attribute
		Attribute textAttribute = null;
		// The attribute list comes from the first example; an empty input was delivered as it is
		// above.
		Example example = exampleSet.getExample(0);
		Attributes attributes = example.getAttributes();
		// An empty name here means the last string-typed attribute is used.
		String colName = this.getParameterAsString(PosFilterOperator.PARAMETER_TEXT_ATTRIBUTE);
		// Every attribute is scanned and a later hit replaces an earlier one. With an empty name
		// the last string-typed attribute wins; otherwise the string attribute whose name equals
		// colName wins, and an attribute with that name but a non-string type is never picked.
		for (Attribute att : attributes) {
			if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(), Ontology.STRING)) {
				if (colName.equals("")) {
					textAttribute = att;
				} else {
					if (colName.equals(att.getName())) {
						textAttribute = att;
					}
				}
			}
		}

		List<Attribute> attributeList = new ArrayList<Attribute>();
		attributeList.add(AttributeFactory.createAttribute("Tagged Sequence", Ontology.STRING));

		// The query is compiled once and reused for every example.
		Pattern pattern = new Pattern(query);
		// iterate over the texts
		int[] partition = new int[exampleSet.size()];
		for (int i = 0; i < exampleSet.size(); i++) {
			Example ex = exampleSet.getExample(i);
			String text = ex.getValueAsString(textAttribute);
			Matcher matcher = pattern.matcher(text);
			// matches() needs the whole text to match, not just a part of it; rows that do not
			// match keep the array's default 0.
			if (matcher.matches()) {
				partition[i] = 1;
			}
		}
		// Example: three examples where only the second matches give partition {0,1,0}; with two
		// blocks and block 1 selected, the result holds only that second example.
		SplittedExampleSet result = new SplittedExampleSet(exampleSet, new Partition(partition, 2));
		result.selectSingleSubset(1);
		output.deliver(result);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Configuration entry through which PosTaggedFeaturesPanel sets the parameters, marked as
		// non-expert.
		ParameterType type = new ParameterTypeConfiguration(PosTaggedFeaturesPanel.class, this);
		type.setExpert(false);
		types.add(type);
		// Both string parameters default to empty; an empty text attribute name selects the last
		// string attribute in doWork.
		types.add(new ParameterTypeString(PosFilterOperator.PARAMETER_QUERY, "The reg ex query for pos tagged sequences.", ""));
		types.add(new ParameterTypeString(PosFilterOperator.PARAMETER_TEXT_ATTRIBUTE, "Attribute name of text columns of interest.", ""));
		return types;

	}
}
