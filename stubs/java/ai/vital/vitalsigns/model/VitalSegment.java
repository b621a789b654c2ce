/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

/**
 * A segment; its ID is the segmentID property (Property_hasSegmentID).
 */
public class VitalSegment extends GraphObject {

	public VitalSegment() {
	}

}
