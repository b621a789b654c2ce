/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

/**
 * A literal of any other datatype. Its text form is "\"<value>\"^^<datatypeURI>", or
 * "\"<value>\"" without a datatype; fromRDFString reads it back exactly.
 */
public class OtherProperty extends TextFormProperty {

	private static final String DT_SEP = "\"^^<";

	private final String value;

	private final String datatypeURI;

	public OtherProperty(String value, String datatypeURI) {
		if(value == null) throw new NullPointerException("value");
		this.value = value;
		this.datatypeURI = datatypeURI;
	}

	public String getValue() {
		return value;
	}

	public String toRDFString() {
		return "\"" + value + (datatypeURI != null ? DT_SEP + datatypeURI + ">" : "\"");
	}

	public static OtherProperty fromRDFString(String s) {
		if(s.length() < 2 || s.charAt(0) != '"') throw new IllegalArgumentException("Not a literal string: " + s);
		// A typed literal always ends with '>', an untyped one always with '"'.
		if(s.endsWith(">")) {
			int idx = s.lastIndexOf(DT_SEP);
			if(idx < 0) throw new IllegalArgumentException("Not a literal string: " + s);
			return new OtherProperty(s.substring(1, idx), s.substring(idx + DT_SEP.length(), s.length() - 1));
		}
		if(!s.endsWith("\"")) throw new IllegalArgumentException("Not a literal string: " + s);
		return new OtherProperty(s.substring(1, s.length() - 1), null);
	}

	@Override
	public String toString() {
		return toRDFString();
	}

}
