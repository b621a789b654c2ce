/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class IntegerProperty extends ValueProperty {

	public IntegerProperty(int value) {
		super(value);
	}

	public int intValue() {
		return (Integer) value;
	}

}
