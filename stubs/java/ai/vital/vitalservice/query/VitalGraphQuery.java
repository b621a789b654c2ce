/* Stand-in for the graph-object framework's graph query: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

import ai.vital.vitalsigns.query.graph.Arc;

/**
 * A graph query: a top arc (endpoint criteria) with child arcs, see Arc.
 */
public class VitalGraphQuery extends VitalQuery {

	private Arc topArc = new Arc();

	public Arc getTopArc() {
		return topArc;
	}

}
