/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

/**
 * Base class of nodes (unrelated to the other three base classes).
 */
public class VITAL_Node extends GraphObject {

	public VITAL_Node() {
	}

}
