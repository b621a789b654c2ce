/* Stand-in for the graph-object framework's query base class: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

import ai.vital.vitalsigns.model.VitalSegment;

import java.util.List;

public abstract class VitalQuery {

	private List<VitalSegment> segments;

	private CollectStats collectStats = CollectStats.none;

	public List<VitalSegment> getSegments() {
		return segments;
	}

	public void setSegments(List<VitalSegment> segments) {
		this.segments = segments;
	}

	public CollectStats getCollectStats() {
		return collectStats;
	}

	public void setCollectStats(CollectStats collectStats) {
		this.collectStats = collectStats;
	}

}
