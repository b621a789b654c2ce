/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class IntegerProperty implements IProperty {

	private final Integer value;

	public IntegerProperty(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	@Override
	public IProperty unwrapped() {
		return this;
	}

	@Override
	public Object rawValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
