/*
 * Stand-in for the host program's AbstractTokenProcessor: an operator that turns one document into
 * another, token by token.
 */
package com.solrevex.operator.text.io;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.text.Document;

public abstract class AbstractTokenProcessor extends Operator {

	private final InputPort documentInput = getInputPorts().createPort("document", Document.class);

	private final OutputPort documentOutput = getOutputPorts().createPort("document");

	public AbstractTokenProcessor(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		documentOutput.deliver(doWork(documentInput.getData(Document.class)));
	}

	protected abstract Document doWork(Document document) throws OperatorException;
}
