/*
 * Stand-in for the host program's SimplePrecondition.
 */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;

public class SimplePrecondition implements Precondition {

	public SimplePrecondition(InputPort port, MetaData metaData) {
		this(port, metaData, true);
	}

	public SimplePrecondition(InputPort port, MetaData metaData, boolean mandatory) {
	}
}
