/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class DoubleProperty extends ValueProperty {

	public DoubleProperty(double value) {
		super(value);
	}

	public double doubleValue() {
		return (Double) value;
	}

}
