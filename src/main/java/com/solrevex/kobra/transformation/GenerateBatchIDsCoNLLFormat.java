/*
 * Numbers the sentences of a token-per-row example set. A new integer batch column starts at 1 and
 * steps up at every row whose token text equals the end symbol. Optionally, a token id column
 * gives each distinct token text a dense id counted from 0 in first-seen order, keyed by a 32-bit
 * murmur3 hash of the text. Both columns are added to the input's own table and attributes, and
 * the same set is delivered.
 */
package com.solrevex.kobra.transformation;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeRole;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.AttributeFactory;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.tools.Ontology;

import java.util.List;

public class GenerateBatchIDsCoNLLFormat extends Operator {
    public static String PARAMETER_ATTRIBUTE = "attribute";
    public static String PARAMETER_BATCH_END_SYMBOL = "end symbol";
    public static String PARAMETER_GENERATE_WORD_IDS = "generate word ids";

    private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
    private final OutputPort output = (OutputPort) getOutputPorts().createPort("example set");

    public GenerateBatchIDsCoNLLFormat(OperatorDescription description) {
        super(description);
    }

    public void doWork() throws OperatorException {

        ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);

        Attribute textAttribute = null;
        Example tmpex = exampleSet.getExample(0);
        String attribute = getParameterAsString(PARAMETER_ATTRIBUTE);

        // With no attribute named, the last string-typed attribute in iteration order is used as
        // the token column.
        if (attribute.equals("")) {
            Attributes tmpattr = tmpex.getAttributes();
            for (Attribute att : tmpattr) {
                if (Ontology.ATTRIBUTE_VALUE_TYPE.isA(att.getValueType(),
                        Ontology.STRING)) {
                    textAttribute = att;
                }
            }
        } else {
            textAttribute = tmpex.getAttributes().get(attribute);
        }


        // Defaults to "#eos". It is compared to each token's text with equals, so case and
        // whitespace must match exactly.
        String batch_end = getParameter(PARAMETER_BATCH_END_SYMBOL);

        Attribute att = AttributeFactory.createAttribute("batch", Ontology.INTEGER);
        AttributeRole role = new AttributeRole(att);
        int next_batch = 1;

        // The column is registered both in the underlying table and among the set's regular
        // attributes before any value is written into it.
        exampleSet.getExampleTable().addAttribute(att);
        exampleSet.getAttributes().addRegular(att);

        Attribute attTokenId = null;

        HashFunction hf = null;
        // Maps a token's hash to its id; nextWordId is the next unused id.
        gnu.trove.map.hash.TIntIntHashMap idMap = new gnu.trove.map.hash.TIntIntHashMap();
        int nextWordId = 0;

        boolean doTokenId = getParameterAsBoolean(PARAMETER_GENERATE_WORD_IDS);

        if (doTokenId) {

            hf = Hashing.murmur3_32();
            attTokenId = AttributeFactory.createAttribute("token id", Ontology.INTEGER);

            exampleSet.getExampleTable().addAttribute(attTokenId);
            exampleSet.getAttributes().addRegular(attTokenId);

        }


        for (int i = 0; i < exampleSet.size(); i++) {

            Example ex = exampleSet.getExample(i);

            String next = ex.getValueAsString(textAttribute);
            // The end-symbol row itself receives the new number, so for tokens a, b, #eos, c the
            // batches are 1, 1, 2, 2. The marker therefore opens the next batch rather than
            // closing the current one.
            if (next.equals(batch_end)) {
                next_batch += 1;
            }

            ex.setValue(att, next_batch);

            if (doTokenId) {
                int h = hf.newHasher().putString(next).hash().asInt();

                // A hash seen before reuses its id, so tokens a, b, a get ids 0, 1, 0. Texts whose
                // 32-bit hashes coincide share one id.
                if (!idMap.contains(h)) {
                    idMap.put(h, nextWordId++);
                }

                ex.setValue(attTokenId, idMap.get(h));

            }


        }
        output.deliver(exampleSet);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        ParameterType type = new ParameterTypeString(
                PARAMETER_ATTRIBUTE,
                "The attribute of the tokens."
        );
        types.add(type);

        type = new ParameterTypeString(PARAMETER_BATCH_END_SYMBOL,
                "The token that shows end of current batch.",
                "#eos");
        types.add(type);
        type = new ParameterTypeBoolean(PARAMETER_GENERATE_WORD_IDS, "Generate for each token a hash id.", false, false);
        types.add(type);

        return types;
    }


    public static void main(String[] args) {

    }


}
