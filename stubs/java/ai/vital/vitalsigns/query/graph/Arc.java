/* Stand-in for the graph-object framework's graph query arc: written from this project's callers, called members only. */
package ai.vital.vitalsigns.query.graph;

import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQueryElement;

import java.util.ArrayList;
import java.util.List;

/**
 * One arc of a graph query. The top arc binds objects by its endpoint criteria only. A child arc
 * follows edges (or hyperedges) from the object bound to its parent arc, forward (parent is the
 * source) or reverse (parent is the destination), with connector and endpoint criteria.
 * The label names the objects an arc binds in each result.
 */
public class Arc {

	public static class ConnectorContainer {
		public int connectorCriteria = 0;
		public VitalGraphCriteriaContainer container;
	}

	public static class EndpointContainer {
		public int endpointCriteria = 0;
		public VitalGraphCriteriaContainer container;
	}

	public final ConnectorContainer connectorContainer = new ConnectorContainer();

	public final EndpointContainer endpointContainer = new EndpointContainer();

	private final boolean topArc;

	private final boolean forwardNotReverse;

	private final boolean hyperArc;

	private String label;

	private final List<Arc> children = new ArrayList<Arc>();

	/**
	 * A top arc.
	 */
	public Arc() {
		this.topArc = true;
		this.forwardNotReverse = true;
		this.hyperArc = false;
	}

	/**
	 * A child arc.
	 */
	public Arc(boolean forwardNotReverse, boolean hyperArc) {
		this.topArc = false;
		this.forwardNotReverse = forwardNotReverse;
		this.hyperArc = hyperArc;
	}

	public boolean isTopArc() {
		return topArc;
	}

	public boolean isForwardNotReverse() {
		return forwardNotReverse;
	}

	public boolean isHyperArc() {
		return hyperArc;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public List<Arc> getChildren() {
		return children;
	}

	public void addChild(Arc child) {
		children.add(child);
	}

	public void setConnectorContainer(VitalGraphCriteriaContainer container) {
		connectorContainer.container = container;
		connectorContainer.connectorCriteria = countCriteria(container);
	}

	public void setEndpointContainer(VitalGraphCriteriaContainer container) {
		endpointContainer.container = container;
		endpointContainer.endpointCriteria = countCriteria(container);
	}

	// criteria in the container and its nested containers
	private static int countCriteria(VitalGraphCriteriaContainer container) {
		if(container == null) return 0;
		int c = 0;
		for(VitalGraphQueryElement e : container) {
			if(e instanceof VitalGraphCriteriaContainer) {
				c += countCriteria((VitalGraphCriteriaContainer) e);
			} else {
				c++;
			}
		}
		return c;
	}

}
