/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

import ai.vital.vitalsigns.datatype.Truth;

public class TruthProperty implements IProperty {

	private final Truth value;

	public TruthProperty(Truth value) {
		this.value = value;
	}

	public Truth getTruth() {
		return value;
	}

	@Override
	public IProperty unwrapped() {
		return this;
	}

	/**
	 * The Truth constant.
	 */
	@Override
	public Object rawValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}

}
