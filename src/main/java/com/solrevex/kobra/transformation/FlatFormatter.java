/*
 * Produces two example sets from one wide input. The first output is a sparse long table: for each
 * example and each attribute value that is not exactly 0.0, it holds the 1-based example number,
 * the 1-based attribute position and the value, optionally repeated according to the augment flag.
 * The second output is a dictionary pairing each attribute name of the first example with its
 * 1-based position, so its ID column can be joined to the first output's Word column. The
 * dictionary is built and delivered before the long table.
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

public class FlatFormatter extends Operator {

    private final InputPort input = (InputPort) getInputPorts().createPort("example set");
    private final OutputPort output = (OutputPort) getOutputPorts().createPort("example set term batch ids");
    private final OutputPort output2 = (OutputPort) getOutputPorts().createPort("example set words and ids");
    public static final String PARAMETER_AUGMENT = "augment words";

    public FlatFormatter(OperatorDescription description) {
        super(description);
    }

    public void doWork() throws OperatorException {
        boolean multi = getParameterAsBoolean(PARAMETER_AUGMENT);

        String textAttribute = "";
        int rows = 0;

        List<Attribute> attributeList = new ArrayList<Attribute>();
        attributeList.add(AttributeFactory.createAttribute("Batch", Ontology.NUMERICAL)); // 0
        attributeList.add(AttributeFactory.createAttribute("Word", Ontology.NUMERICAL)); // 1
        attributeList.add(AttributeFactory.createAttribute("Value", Ontology.NUMERICAL)); //2
        MemoryExampleTable table = new MemoryExampleTable(attributeList);

        List<Attribute> attributeList2 = new ArrayList<Attribute>();
        // The dictionary's Word is string-typed, while the long table's Word holds positions; ID
        // here carries those same position numbers.
        attributeList2.add(AttributeFactory.createAttribute("Word", Ontology.STRING)); // 0
        attributeList2.add(AttributeFactory.createAttribute("ID", Ontology.NUMERICAL)); // 1
        MemoryExampleTable table2 = new MemoryExampleTable(attributeList2);


        ExampleSet exampleSet = input.getData(ExampleSet.class);
        Example ex = exampleSet.getExample(0);
        Attributes attr = ex.getAttributes();
        int nextAtt = 0;
        DataRowFactory factory = new DataRowFactory(DataRowFactory.TYPE_DOUBLE_ARRAY, '.');
        for (Attribute att : attr) {
            DataRow row = factory.create(table2.getNumberOfAttributes());
            // A row stores doubles, so the attribute name is stored as its index in the Word
            // attribute's mapping.
            row.set(attributeList2.get(0), attributeList2.get(0).getMapping().mapString(att.getName()));
            // IDs follow the same counter the main loop uses, starting at 1 and advancing for each
            // attribute, which is what lets ID n match Word n.
            row.set(attributeList2.get(1), nextAtt + 1);
            nextAtt += 1;
            table2.addDataRow(row);

        }

        ExampleSet set2 = new SimpleExampleSet(table2);
        output2.deliver(set2);

        double[] dataRow = new double[3];

        for (int i = 0; i < exampleSet.size(); i++) {
            ex = exampleSet.getExample(i);
            attr = ex.getAttributes();
            nextAtt = 0;
            for (Attribute att : attr) {
                // Exact zeros produce no row, but their position still counts toward Word.
                if (ex.getValue(att) != 0.0) {
                    DataRow row = factory.create(table.getNumberOfAttributes());

                    table.addDataRow(row);

                    // Batch is the example's 1-based index in the input set, so rows from example
                    // 0 carry 1.
                    row.set(attributeList.get(0), i + 1);
                    row.set(attributeList.get(1), nextAtt + 1);
                    row.set(attributeList.get(2), ex.getValue(att));
                    if (multi) {
                        // A value v adds copies for j from 1 while j is below v. So 3 gives three
                        // rows in all, 2.5 also gives three, and 1 or less gives just the one row.
                        for (int j = 1; j < ex.getValue(att); j++) {
                            row = factory.create(table.getNumberOfAttributes());
                            table.addDataRow(row);
                            row.set(attributeList.get(0), i + 1);
                            row.set(attributeList.get(1), nextAtt + 1);
                            row.set(attributeList.get(2), ex.getValue(att));
                        }
                    }
                }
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
