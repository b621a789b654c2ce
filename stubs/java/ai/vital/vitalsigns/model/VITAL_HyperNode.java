/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

/**
 * Base class of hypernodes (not a VITAL_Node).
 */
public class VITAL_HyperNode extends GraphObject {

	public VITAL_HyperNode() {
	}

}
