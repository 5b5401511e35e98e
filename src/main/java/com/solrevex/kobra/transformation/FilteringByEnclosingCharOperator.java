/*
 * Trims the text attribute of each example to the part enclosed by two marker strings taken from
 * parameters: everything after the first start marker and before the last end marker. The cut text
 * is written back into the same example, so the delivered set is the input set changed in place.
 * The pass-through rule set in the constructor gives the output port the input's metadata.
 */
package com.solrevex.kobra.transformation;

import com.solrevex.example.Attribute;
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

import java.util.List;

public class FilteringByEnclosingCharOperator extends Operator {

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

    public FilteringByEnclosingCharOperator(OperatorDescription description) {
        super(description);
        getTransformer().addRule(
                new PassThroughRule(exampleSetInput, exampleSetOutput, false));
    }

    public String[][] annotations = null;

    public void doWork() throws OperatorException {
        ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

        Attribute textAttribute = null;
        Example tmpex = exampleSet.getExample(0);
        tmpex.getAttributes();
        String colName = getParameterAsString(PARAMETER_TEXT_ATTRIBUTE);
        // Both markers default to "<s>". With that default, "a <s>bc<s> d" gives start 2, begin 5
        // and end 7, so the kept text is "bc". With only one marker, as in "a <s>bc", end is 2,
        // which is below begin, so the kept text runs to the end and is again "bc".
        String startC = getParameterAsString(PARAMETER_START_POS);
        String endC = getParameterAsString(PARAMETER_END_POS);
        Attribute startAtt = null;
        Attribute endAtt = null;
        int pos[][] = null;
        String text = "";

        for (int i = 0; i < exampleSet.size(); i++) {
            Example ex = exampleSet.getExample(i);
            textAttribute = ex.getAttributes().get(colName);
            text = ex.getValueAsString(textAttribute);
            // Without a start marker the cut begins at index 0.
            int start = text.indexOf(startC);
            // begin skips past the marker itself; an empty start marker is found at index 0 and
            // leaves begin at 0.
            int begin = start + startC.length();
            if (start < 0) {
                start = 0;
                begin = 0;
            }
            int end = text.lastIndexOf(endC);
            // Without an end marker after the start marker, the cut runs to the end of the text.
            if (end >= text.length() || end == -1 || end < begin) {
                end = text.length();
            }
            // Each example's original text and computed bounds are printed to standard output.
            System.out.println(text + " " + start + " " + end);
            // The kept text lies between the end of the start marker and the last end marker.
            text = text.substring(begin, end);
            // The kept text is stored as its index in the attribute's mapping, because setValue
            // takes a numeric value.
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

        ParameterType type = new ParameterTypeString(
                PARAMETER_START_POS,
                "The chars indicating the start position of the search words in the text",
                "<s>");
        type.setExpert(false);
        types.add(type);

        type = new ParameterTypeString(
                PARAMETER_END_POS,
                "The chars indicating the end position of the search words in the text",
                "<s>");
        type.setExpert(false);
        types.add(type);
        return types;
    }
}
