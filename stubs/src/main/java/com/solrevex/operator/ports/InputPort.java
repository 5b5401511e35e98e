/*
 * Stand-in for the host program's InputPort.
 */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.Precondition;

public class InputPort extends Port {

	public InputPort(String name) {
		super(name);
	}

	/** The host's part: hands an object to this port before the operator runs. */
	public void receive(IOObject object) {
		this.data = object;
	}

	public <T extends IOObject> T getData(Class<T> desiredClass) throws UserError {
		if (data == null) {
			throw new UserError("input port '" + getName() + "' received no data");
		}
		if (!desiredClass.isInstance(data)) {
			throw new UserError("input port '" + getName() + "' expects " + desiredClass.getSimpleName() + " but received " + data.getClass().getSimpleName());
		}
		return desiredClass.cast(data);
	}

	@SuppressWarnings("unchecked")
	public <T extends IOObject> T getData() throws UserError {
		if (data == null) {
			throw new UserError("input port '" + getName() + "' received no data");
		}
		return (T) data;
	}

	public <T extends IOObject> T getDataOrNull(Class<T> desiredClass) throws UserError {
		return data == null ? null : getData(desiredClass);
	}

	@SuppressWarnings("unchecked")
	public <T extends IOObject> T getDataOrNull() throws UserError {
		return (T) data;
	}

	public void addPrecondition(Precondition precondition) {
	}
}
