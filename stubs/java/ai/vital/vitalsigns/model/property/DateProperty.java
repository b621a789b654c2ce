/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

import java.util.Date;

public class DateProperty extends ValueProperty {

	public DateProperty(Date value) {
		super(value);
	}

	/**
	 * Epoch milliseconds.
	 */
	public long getTime() {
		return ((Date) value).getTime();
	}

}
