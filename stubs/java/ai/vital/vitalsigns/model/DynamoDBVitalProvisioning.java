/* Stand-in for the graph-object framework's DynamoDB provisioning object: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.model.property.IProperty;

/**
 * Table capacities and per-type flags: the six hasProperties_* longs (Property_hasProperties_*)
 * and "<type>_stored"/"<type>_indexed" (Boolean), "<type>_read"/"<type>_write" (Long) for the
 * types node, edge, hyperNode, hyperEdge.
 */
public class DynamoDBVitalProvisioning extends GraphObject {

	/**
	 * Returned for a registered property that is not set: its raw value is null.
	 */
	private static final IProperty UNSET = new IProperty() {

		@Override
		public IProperty unwrapped() {
			return this;
		}

		@Override
		public Object rawValue() {
			return null;
		}

		@Override
		public String toString() {
			return "(unset)";
		}

	};

	public DynamoDBVitalProvisioning() {
	}

	/**
	 * Never null for a registered property name: an unset one gives a property whose rawValue()
	 * is null.
	 */
	@Override
	public Object getProperty(String name) {
		Object p = super.getProperty(name);
		if(p == null && VitalSigns.get().getPropertiesRegistry().findProperty(name) != null) return UNSET;
		return p;
	}

}
