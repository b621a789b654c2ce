/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class URIProperty implements IProperty {

	private final String uri;

	public URIProperty(String uri) {
		this.uri = uri;
	}

	public static URIProperty withString(String uri) {
		return new URIProperty(uri);
	}

	public String get() {
		return uri;
	}

	@Override
	public IProperty unwrapped() {
		return this;
	}

	/**
	 * The URI string.
	 */
	@Override
	public Object rawValue() {
		return uri;
	}

	/**
	 * The plain URI, the same as get().
	 */
	@Override
	public String toString() {
		return uri;
	}

}
