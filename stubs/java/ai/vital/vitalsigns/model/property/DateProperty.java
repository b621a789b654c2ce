/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

import java.util.Date;

public class DateProperty implements IProperty {

	private final Date value;

	public DateProperty(Date value) {
		this.value = value;
	}

	/**
	 * Epoch milliseconds.
	 */
	public long getTime() {
		return value.getTime();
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
