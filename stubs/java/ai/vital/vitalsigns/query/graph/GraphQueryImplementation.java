/* Stand-in for the graph-object framework's graph query engine: written from this project's callers, called members only. */
package ai.vital.vitalsigns.query.graph;

import ai.vital.vitalservice.query.ResultElement;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalGraphQuery;
import ai.vital.vitalsigns.model.GraphMatch;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VitalApp;
import ai.vital.vitalsigns.model.property.URIProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs a graph query: binds the top arc, then each child arc from the object bound to its parent,
 * depth-first. Sibling arcs must all bind. Every combination in which all arcs bind is one
 * GraphMatch, which names the bound objects by arc label (an arc without a label is named
 * "arc" + its depth-first index, the top arc being 0): property "<name>" holds the endpoint URI,
 * "<name>_connector" the edge URI; getBoundObjects() holds the objects under the same keys.
 */
public class GraphQueryImplementation {

	public interface ResultsProvider {

		Iterator<BindingEl> getIterator(Arc arc, GraphObject parent);

	}

	private final ResultsProvider provider;

	private final VitalGraphQuery query;

	private final GraphObjectResolver resolver;

	private Map<Arc, String> names;

	private Map<String, GraphObject> resolved;

	public GraphQueryImplementation(ResultsProvider provider, VitalGraphQuery query, GraphObjectResolver resolver) {
		this.provider = provider;
		this.query = query;
		this.resolver = resolver;
	}

	public ResultList execute() {

		names = new HashMap<Arc, String>();
		resolved = new HashMap<String, GraphObject>();
		Arc top = query.getTopArc();
		nameArcs(top);

		ResultList rl = new ResultList();

		Iterator<BindingEl> it = provider.getIterator(top, null);
		while(it.hasNext()) {
			for(List<BindingEl> solution : solutions(it.next())) {
				rl.getResults().add(new ResultElement(toGraphMatch(solution), 1d));
			}
		}

		rl.setTotalResults(rl.getResults().size());
		return rl;
	}

	private void nameArcs(Arc arc) {
		names.put(arc, arc.getLabel() != null ? arc.getLabel() : "arc" + names.size());
		for(Arc child : arc.getChildren()) {
			nameArcs(child);
		}
	}

	// every combination of bindings of the arc's subtree, given the arc bound to b
	private List<List<BindingEl>> solutions(BindingEl b) {

		List<List<BindingEl>> partial = new ArrayList<List<BindingEl>>();
		partial.add(Collections.singletonList(b));

		for(Arc child : b.getArc().getChildren()) {

			List<List<BindingEl>> childSolutions = new ArrayList<List<BindingEl>>();
			Iterator<BindingEl> it = provider.getIterator(child, b.getEndpoint());
			while(it.hasNext()) {
				childSolutions.addAll(solutions(it.next()));
			}

			if(childSolutions.isEmpty()) return Collections.emptyList();

			List<List<BindingEl>> combined = new ArrayList<List<BindingEl>>();
			for(List<BindingEl> p : partial) {
				for(List<BindingEl> c : childSolutions) {
					List<BindingEl> l = new ArrayList<BindingEl>(p);
					l.addAll(c);
					combined.add(l);
				}
			}
			partial = combined;
		}

		return partial;
	}

	private GraphMatch toGraphMatch(List<BindingEl> solution) {
		GraphMatch gm = (GraphMatch) new GraphMatch().generateURI((VitalApp) null);
		for(BindingEl b : solution) {
			String name = names.get(b.getArc());
			GraphObject endpoint = resolve(b.getEndpoint());
			gm.setProperty(name, URIProperty.withString(endpoint.getURI()));
			gm.getBoundObjects().put(name, endpoint);
			if(b.getConnector() != null) {
				GraphObject connector = resolve(b.getConnector());
				gm.setProperty(name + "_connector", URIProperty.withString(connector.getURI()));
				gm.getBoundObjects().put(name + "_connector", connector);
			}
		}
		return gm;
	}

	private GraphObject resolve(GraphObject object) {
		GraphObject r = resolved.get(object.getURI());
		if(r == null) {
			r = resolver.resolveGraphObject(object);
			resolved.put(object.getURI(), r);
		}
		return r;
	}

}
