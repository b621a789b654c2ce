/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

public class URIProperty extends ValueProperty {

	public URIProperty(String value) {
		super(value);
	}

	public static URIProperty withString(String uri) {
		return new URIProperty(uri);
	}

	/**
	 * The URI string, the same as rawValue() and toString().
	 */
	public String get() {
		return (String) value;
	}

}
