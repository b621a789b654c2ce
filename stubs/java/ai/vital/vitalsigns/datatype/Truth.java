/* Stand-in for the graph-object framework's three-valued truth type: written from this project's callers, called members only. */
package ai.vital.vitalsigns.datatype;

/**
 * toString() is name(), and fromString(name()) gives the constant back.
 */
public enum Truth {

	YES, NO, UNKNOWN;

	public static Truth fromString(String s) {
		if(s == null) return null;
		return Truth.valueOf(s);
	}

}
