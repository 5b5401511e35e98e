/*
 * Adds up the values of every example set on a variable number of input ports, row by row and
 * attribute by attribute. The set from the first managed port is the target. Each later set is
 * walked by row index, and each of its values is added to the same-named attribute of the same row
 * in the target. The target is then delivered on the single output port.
 */
package com.solrevex.kobra.kernels;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPortExtender;
import com.solrevex.operator.ports.OutputPort;

/**
 * Merges the attribute values over all input text kernel matrices.
 */
public class KernelMerger extends Operator {
    
    /**
     * Receives the merged example set.
     */
    private final OutputPort outputPort = getOutputPorts().createPort("output");
    private final InputPortExtender inputExtender = new InputPortExtender("input", getInputPorts());

    public KernelMerger(OperatorDescription description) {
        super(description);
        inputExtender.start();
        getTransformer().addRule(inputExtender.makePassThroughRule(outputPort));
    }

    
    @Override
    public void doWork() throws UserError {
        boolean first=true;
        ExampleSet exampleSet=null;
        
        // Counts the managed ports only to size weights.
        int numOfKernels=0;
        for (InputPort inputPort : inputExtender.getManagedPorts()) {
            numOfKernels++;
        }
        double[] weights=new double[numOfKernels];
        
        // The first port supplies the example set that later values are written into. A UserError
        // there stops the merge.
        for (InputPort inputPort : inputExtender.getManagedPorts()) {
            if (first){
                first=false;
                exampleSet = inputPort.getData(ExampleSet.class);
            }else {
                try {
                    ExampleSet exampleSetTmp = inputPort.getData(ExampleSet.class);
                    // Rows are matched by index, so the target needs at least as many examples as
                    // each later set, and every attribute name in a later set must also exist in
                    // the target. Example: a target value of 0.3 plus a later value of 0.5 leaves
                    // 0.8 in the target.
                    for (int i = 0; i < exampleSetTmp.size(); i++) {
                        Example ex=exampleSetTmp.getExample(i);
                        Attributes attr=ex.getAttributes();
                        int nextAtt=0;
                        for (Attribute att: attr){
                            Attribute attr2=exampleSet.getExample(i).getAttributes().get(att.getName());
                            double v=exampleSet.getExample(i).getValue(attr2)+ex.getValue(att);
                            exampleSet.getExample(i).setValue(attr2, v);
                        }                        
                    }
                } catch (UserError e) {
                    // A UserError on a later port is printed, and the merge goes on with the next
                    // port, keeping any sums already written.
                    e.printStackTrace();
                }
            }
        }
        
        // If no port is managed, exampleSet is still null here.
        outputPort.deliver(exampleSet);
    }

}
