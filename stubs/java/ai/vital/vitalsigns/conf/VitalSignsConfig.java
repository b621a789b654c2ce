/* Stand-in for the graph-object framework's configuration: written from this project's callers, called members only. */
package ai.vital.vitalsigns.conf;

public class VitalSignsConfig {

	/**
	 * How stored objects from another domain version, or with unknown properties, are read:
	 * strict refuses a version mismatch (unless within the backward compatible version),
	 * tolerant accepts any version but fails on unknown properties, lenient also drops unknown
	 * properties with a warning.
	 */
	public static enum VersionEnforcement {
		strict, tolerant, lenient
	}

	public VersionEnforcement versionEnforcement = VersionEnforcement.tolerant;

	/**
	 * Whether objects other than graph containers accept unregistered ("external") property names.
	 */
	public boolean externalProperties = false;

}
