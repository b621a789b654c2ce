/* Stand-in for the graph-object framework's graph query object resolver: written from this project's callers, called members only. */
package ai.vital.vitalsigns.query.graph;

import ai.vital.vitalsigns.model.GraphObject;

import java.util.Map;

/**
 * Completes a bound object before it goes into the results.
 */
public interface GraphObjectResolver {

	GraphObject resolveGraphObject(GraphObject object);

	Map<String, GraphObject> resolveGraphObjects(Map<String, GraphObject> uris);

	boolean supportsBatchResolve();

}
