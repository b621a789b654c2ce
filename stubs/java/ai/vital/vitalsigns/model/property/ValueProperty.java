/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

/**
 * A single typed value: rawValue() gives it, toString() its plain text form.
 */
public abstract class ValueProperty implements IProperty {

	protected final Object value;

	protected ValueProperty(Object value) {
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

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
