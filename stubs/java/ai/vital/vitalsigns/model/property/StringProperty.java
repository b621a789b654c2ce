/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class StringProperty implements IProperty {

	private final String value;

	public StringProperty(String value) {
		this.value = value;
	}

	@Override
	public IProperty unwrapped() {
		return this;
	}

	@Override
	public Object rawValue() {
		return value;
	}

	/**
	 * The plain string value.
	 */
	@Override
	public String toString() {
		return value;
	}

}
