/* Stand-in for the graph-object framework's graph query binding: written from this project's callers, called members only. */
package ai.vital.vitalsigns.query.graph;

import ai.vital.vitalsigns.model.GraphObject;

/**
 * One object bound to an arc, with the edge or hyperedge that reached it (null for the top arc).
 */
public class BindingEl {

	private final Arc arc;

	private final GraphObject endpoint;

	private final GraphObject connector;

	public BindingEl(Arc arc, GraphObject endpoint, GraphObject connector) {
		this.arc = arc;
		this.endpoint = endpoint;
		this.connector = connector;
	}

	public Arc getArc() {
		return arc;
	}

	public GraphObject getEndpoint() {
		return endpoint;
	}

	public GraphObject getConnector() {
		return connector;
	}

}
