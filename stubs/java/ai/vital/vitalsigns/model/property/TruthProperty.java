/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

import ai.vital.vitalsigns.datatype.Truth;

public class TruthProperty extends ValueProperty {

	public TruthProperty(Truth value) {
		super(value);
	}

	public Truth getTruth() {
		return (Truth) value;
	}

}
