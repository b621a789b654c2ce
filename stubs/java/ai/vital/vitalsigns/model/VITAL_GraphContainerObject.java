/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

/**
 * A graph object that accepts any (external) property name.
 */
public class VITAL_GraphContainerObject extends GraphObject {

	public VITAL_GraphContainerObject() {
	}

}
