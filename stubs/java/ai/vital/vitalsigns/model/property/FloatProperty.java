/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class FloatProperty extends ValueProperty {

	public FloatProperty(float value) {
		super(value);
	}

	public float floatValue() {
		return (Float) value;
	}

}
