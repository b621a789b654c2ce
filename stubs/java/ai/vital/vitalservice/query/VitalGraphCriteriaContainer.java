/* Stand-in for the graph-object framework's criteria container: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

import java.util.ArrayList;

/**
 * A list of criteria and nested containers, joined by AND or OR according to its type.
 */
public class VitalGraphCriteriaContainer extends ArrayList<VitalGraphQueryElement> implements VitalGraphQueryElement {

	private static final long serialVersionUID = 1L;

	private QueryContainerType type;

	public VitalGraphCriteriaContainer(QueryContainerType type) {
		this.type = type;
	}

	public QueryContainerType getType() {
		return type;
	}

	/**
	 * Copies this container, its nested containers and its criteria, so the copy can be rewritten
	 * without changing this one. Other element kinds are shared.
	 */
	public VitalGraphCriteriaContainer deepCopy() {
		VitalGraphCriteriaContainer c = new VitalGraphCriteriaContainer(type);
		for(VitalGraphQueryElement e : this) {
			if(e instanceof VitalGraphCriteriaContainer) {
				c.add(((VitalGraphCriteriaContainer) e).deepCopy());
			} else if(e instanceof VitalGraphQueryPropertyCriterion) {
				c.add(((VitalGraphQueryPropertyCriterion) e).copy());
			} else {
				c.add(e);
			}
		}
		return c;
	}

}
