/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class LongProperty extends ValueProperty {

	public LongProperty(long value) {
		super(value);
	}

	public long longValue() {
		return (Long) value;
	}

}
