/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

/**
 * An application; only passed to URI generation.
 */
public class VitalApp extends GraphObject {

	public VitalApp() {
	}

}
