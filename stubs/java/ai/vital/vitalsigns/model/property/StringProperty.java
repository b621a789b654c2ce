/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class StringProperty extends ValueProperty {

	public StringProperty(String value) {
		super(value);
	}

}
