/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One result row: a match value ("value") or bound objects.
 * A graph query match also keeps the bound objects themselves, under the names its properties use.
 */
public class GraphMatch extends VITAL_GraphContainerObject {

	private final Map<String, GraphObject> boundObjects = new LinkedHashMap<String, GraphObject>();

	public GraphMatch() {
	}

	public Map<String, GraphObject> getBoundObjects() {
		return boundObjects;
	}

}
