/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

/**
 * An aggregation result: "aggregationType" and "value".
 */
public class AggregationResult extends GraphObject {

	public AggregationResult() {
	}

}
