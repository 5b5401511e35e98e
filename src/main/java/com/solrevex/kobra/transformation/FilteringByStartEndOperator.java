/*
 * Cuts a span out of each example's text, taking the span's start and end offsets from two other
 * attributes of the same example whose names come from parameters. The three attributes are
 * resolved once from the first example's attributes. Then every example is rewritten in place and
 * the same set is delivered, with the pass-through rule giving the output the input's metadata.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.List;

public class FilteringByStartEndOperator extends Operator {

    private static final String PARAMETER_TEXT_ATTRIBUTE = "text_attribute";

    private static final String PARAMETER_LABEL_ATTRIBUTE = "label_attribute";

    public static final String PARAMETER_ADD_META_INFORMATION = "add_meta_information";

    public static final String PARAMETER_DATAMANAGEMENT = "datamanagement";

    public static final String PARAMETER_START_POS = "start_pos_in_text";

    public static final String PARAMETER_END_POS = "end_pos_in_text";

    /*
     * ports
     */
    private InputPort exampleSetInput = getInputPorts().createPort(
            "example input set");

    private OutputPort exampleSetOutput = getOutputPorts().createPort(
            "example output set");

    public FilteringByStartEndOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(
                new PassThroughRule(exampleSetInput, exampleSetOutput, false));
    }

    public String[][] annotations = null;

    public void doWork() throws OperatorException {
        ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

        Attribute textAttribute = null;
        Example tmpex = exampleSet.getExample(0);
        Attributes tmpattr = tmpex.getAttributes();
        String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
        String startName = getParameterAsString(PARAMETER_START_POS);
        String endName = getParameterAsString(PARAMETER_END_POS);
        Attribute startAtt = null;
        Attribute endAtt = null;
        int pos[][] = null;

        // One scan resolves all three attributes by exact name. For the text attribute only
        // string-typed attributes qualify: with an empty name parameter the last one in iteration
        // order wins, otherwise the one whose name matches. A matching name on a non-string
        // attribute is ignored.
        for (Attribute att : tmpattr) {
            if (startName.equals(att.getName())) {
                startAtt = att;
            }
            if (endName.equals(att.getName())) {
                endAtt = att;
            }
            if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(),
                    Ontology.STRING)) {
                if (colName.equals("")) {
                    textAttribute = att;
                } else {
                    if (colName.equals(att.getName())) {
                        textAttribute = att;
                    }
                }
            }
        }
        // Only the text attribute is checked here; the start and end attributes stay null if no
        // name matched.
        if (textAttribute == null) {
            throw new OperatorException("No string-typed text attribute found: " + colName);
        }
        int start = 0;
        int end = 0;
        String text = "";
        for (int i = 0; i < exampleSet.size(); i++) {
            Example ex = exampleSet.getExample(i);
            text = ex.getValueAsString(textAttribute);
            // Offsets are read as text, parsed as doubles and then truncated, so "6.0" becomes 6.
            // Text that is not a number makes parseDouble throw NumberFormatException.
            start = (int) Double.parseDouble(ex.getValueAsString(startAtt));
            end = (int) Double.parseDouble(ex.getValueAsString(endAtt));
            System.out.println(text + " " + start + " " + end);
            // The text before start is joined to the text from end on. For "hello big world" with
            // start 6 and end 10 the result is "hello world". Both offsets must lie between 0 and
            // the text length, or substring throws StringIndexOutOfBoundsException.
            text = text.substring(0, start) + text.substring(end, text.length());
            // The new text is stored as its index in the attribute's mapping.
            ex.setValue(textAttribute, textAttribute.getMapping().mapString(text));
        }
        exampleSetOutput.deliver(exampleSet);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();

        types.add(new ParameterTypeString(
                PARAMETER_TEXT_ATTRIBUTE,
                "The name of the text attribute.",
                false));

        // This parameter holds an attribute name, not a number. Its default looks for an attribute
        // called start_pos, and the end parameter below likewise defaults to end_pos.
        ParameterType type = new ParameterTypeString(
                PARAMETER_START_POS,
                "The attribute with the start position of the search word in the text",
                "start_pos");
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeString(
                PARAMETER_END_POS,
                "The the attribute end position of the search word in the text",
                "end_pos");
        type.setExpert(false);
        types.add(type);
        return types;
    }
}
