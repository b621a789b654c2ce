/* Stand-in for the graph-object framework's type criterion: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;

/**
 * A condition on the object's class, matched against the core vitaltype property. With a type,
 * the value is the class URI from the classes registry and the comparator EQ. Without a type the
 * value may be a List of class URIs (ONE_OF / NONE_OF). expandTypes also matches subclasses.
 */
public class VitalGraphQueryTypeCriterion extends VitalGraphQueryPropertyCriterion {

	private GraphElement element;

	private Class<? extends GraphObject> type;

	private boolean expandTypes = false;

	public VitalGraphQueryTypeCriterion() {
		this(null, null);
	}

	public VitalGraphQueryTypeCriterion(Class<? extends GraphObject> type) {
		this(GraphElement.Source, type);
	}

	public VitalGraphQueryTypeCriterion(GraphElement element, Class<? extends GraphObject> type) {
		super(VitalCoreOntology.vitaltype.getURI());
		this.element = element;
		this.type = type;
		if(type != null) {
			setValue(VitalSigns.get().getClassesRegistry().getClassURI(type));
		}
	}

	public Class<? extends GraphObject> getType() {
		return type;
	}

	public boolean isExpandTypes() {
		return expandTypes;
	}

	public void setExpandTypes(boolean expandTypes) {
		this.expandTypes = expandTypes;
	}

	@Override
	public String toString() {
		return "type " + (type != null ? type.getCanonicalName() : "*") + (expandTypes ? " (expanded)" : "") + ": " + super.toString();
	}

}
