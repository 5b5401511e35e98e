/*
 * Turns a wide example set into a sparse long table. For every example and every attribute value
 * that is not exactly 0.0, a row is written holding the 1-based example number as Batch, the
 * 1-based attribute position as Word and the value itself. When the augment flag is on, a value is
 * repeated as extra identical rows, so a count of 3 yields three rows. A new example set over the
 * new table is delivered, and the input set is not written to.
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
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.List;

public class ExpendFormatter extends Operator {

    private final InputPort input = (InputPort) getInputPorts().createPort("example set");
    private final OutputPort output = (OutputPort) getOutputPorts().createPort("example set");
    public static final String PARAMETER_AUGMENT = "augment words";

    public ExpendFormatter(OperatorDescription description) {
        super(description);
    }

    public void doWork() throws OperatorException {
        boolean multi = getParameterAsBoolean(PARAMETER_AUGMENT);

        String textAttribute = "";
        int rows = 0;

        List<Attribute> attributeList = new ArrayList<Attribute>();
        // The three columns are later fetched by list index 0, 1 and 2, so reordering these lines
        // changes which column receives the batch, the word position and the value.
        attributeList.add(AttributeFactory.createAttribute("Batch", Ontology.NUMERICAL)); // 0
        attributeList.add(AttributeFactory.createAttribute("Word", Ontology.NUMERICAL)); // 1
        attributeList.add(AttributeFactory.createAttribute("Value", Ontology.NUMERICAL)); //2
        MemoryExampleTable table = new MemoryExampleTable(attributeList);
        DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
        double[] dataRow = new double[3];

        ExampleSet exampleSet = input.getData(ExampleSet.class);
        for (int i = 0; i < exampleSet.size(); i++) {
            Example ex = exampleSet.getExample(i);
            Attributes attr = ex.getAttributes();
            int nextAtt = 0;
            for (Attribute att : attr) {
                // Only exact zeros are skipped; a NaN value compares unequal to 0.0 and therefore
                // produces a row.
                if (ex.getValue(att) != 0.0) {
                    DataRow row = factory.create(table.getNumberOfAttributes());

                    table.addDataRow(row);

                    row.set(attributeList.get(0), i + 1);
                    row.set(attributeList.get(1), nextAtt + 1);
                    row.set(attributeList.get(2), ex.getValue(att));
                    if (multi) {
                        // Extra copies run for j from 1 while j is below the value. A value of 3
                        // gives two copies (three rows in all), 2.5 also gives three rows, and 1
                        // or less gives none. Each copy repeats the original value rather than 1.
                        for (int j = 1; j < ex.getValue(att); j++) {
                            row = factory.create(table.getNumberOfAttributes());
                            table.addDataRow(row);
                            row.set(attributeList.get(0), i + 1);
                            row.set(attributeList.get(1), nextAtt + 1);
                            row.set(attributeList.get(2), ex.getValue(att));
                        }
                    }
                }
                // The position advances for zero values too, so Word always names the attribute's
                // place in iteration order, not the count of rows written.
                nextAtt += 1;
            }
        }
        ExampleSet set = new SimpleExampleSet(table);
        output.deliver(set);
    }

    @Override
    public List<ParameterType> getParameterTypes() {
        List<ParameterType> types = super.getParameterTypes();
        types.add(new ParameterTypeBoolean(
                PARAMETER_AUGMENT,
                "Specifies whether to multiply multiple occuring words.",
                false, false));
        return types;
    }
}
