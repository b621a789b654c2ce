/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class BooleanProperty extends ValueProperty {

	public BooleanProperty(boolean value) {
		super(value);
	}

	public boolean booleanValue() {
		return (Boolean) value;
	}

}
