/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class FloatProperty implements IProperty {

	private final Float value;

	public FloatProperty(float value) {
		this.value = value;
	}

	public float floatValue() {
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
