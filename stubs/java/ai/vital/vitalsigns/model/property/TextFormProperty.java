/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

/**
 * A value with an exact text form (toString(), which the subclass reads back exactly).
 * rawValue() is the property itself, so criteria compare whole values (equals).
 */
public abstract class TextFormProperty implements IProperty {

	@Override
	public IProperty unwrapped() {
		return this;
	}

	@Override
	public Object rawValue() {
		return this;
	}

	/**
	 * Equal when the classes and the text forms are.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

}
