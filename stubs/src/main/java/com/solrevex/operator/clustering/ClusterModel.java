/*
 * Stand-in for the host program's ClusterModel (named only as metadata by the plug-in).
 */
package com.solrevex.operator.clustering;

import com.solrevex.operator.Model;

public class ClusterModel implements Model {
}
