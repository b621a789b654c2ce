/* Stand-in for the graph-object framework's scored query result: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

import ai.vital.vitalsigns.model.GraphObject;

public class ResultElement {

	private GraphObject graphObject;

	private double score;

	public ResultElement(GraphObject graphObject, double score) {
		this.graphObject = graphObject;
		this.score = score;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

}
