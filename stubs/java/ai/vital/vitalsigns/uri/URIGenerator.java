/* Stand-in for the graph-object framework's URI generator: written from this project's callers, called members only. */
package ai.vital.vitalsigns.uri;

import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VitalApp;

import java.util.UUID;

/**
 * Generated object URIs are "urn:stub:obj:<Java class name>:<random UUID>".
 */
public class URIGenerator {

	private static final String PREFIX = "urn:stub:obj:";

	/**
	 * The app and the flag are accepted and not used.
	 */
	public static String generateURI(VitalApp app, Class<? extends GraphObject> clazz, boolean flag) {
		return PREFIX + clazz.getName() + ":" + UUID.randomUUID();
	}

	/**
	 * The registered class named in a generated object URI, or the registered class with this
	 * class URI; null otherwise.
	 */
	public static Class<? extends GraphObject> getClassFromURI(String uri) {
		if(uri == null) return null;
		if(uri.startsWith(PREFIX)) {
			int idx = uri.lastIndexOf(':');
			if(idx <= PREFIX.length()) return null;
			return VitalSigns.get().getClassesRegistry().getGraphObjectClassByName(uri.substring(PREFIX.length(), idx));
		}
		return VitalSigns.get().getClassesRegistry().getGraphObjectClass(uri);
	}

}
