/* Stand-in for the graph-object framework's string utilities: written from this project's callers, called members only. */
package ai.vital.vitalsigns.utils;

public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

}
