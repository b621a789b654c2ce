/* Stand-in for the graph-object framework's domain ontology descriptor: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

/**
 * A domain: its IRI and a version "major.minor.patch" (fewer parts are read as 0).
 * compareTo compares versions only.
 */
public class DomainOntology implements Comparable<DomainOntology> {

	private final String uri;

	private final int[] version = new int[3];

	private DomainOntology backwardCompatibleVersion;

	public DomainOntology(String ontologyIRI, String versionString) {
		this.uri = ontologyIRI;
		String[] parts = versionString.trim().split("\\.");
		if(parts.length > 3) throw new IllegalArgumentException("Invalid version string: " + versionString);
		try {
			for(int i = 0; i < parts.length; i++) {
				version[i] = Integer.parseInt(parts[i]);
				if(version[i] < 0) throw new NumberFormatException();
			}
		} catch(NumberFormatException e) {
			throw new IllegalArgumentException("Invalid version string: " + versionString);
		}
	}

	public String getUri() {
		return uri;
	}

	public String toVersionString() {
		return version[0] + "." + version[1] + "." + version[2];
	}

	/**
	 * Negative when this version is older than the other's.
	 */
	@Override
	public int compareTo(DomainOntology o) {
		for(int i = 0; i < 3; i++) {
			int c = Integer.compare(version[i], o.version[i]);
			if(c != 0) return c;
		}
		return 0;
	}

	/**
	 * The oldest version whose stored objects are still accepted in strict mode, or null.
	 */
	public DomainOntology getBackwardCompatibleVersion() {
		return backwardCompatibleVersion;
	}

	public void setBackwardCompatibleVersion(DomainOntology backwardCompatibleVersion) {
		this.backwardCompatibleVersion = backwardCompatibleVersion;
	}

	@Override
	public String toString() {
		return uri + " " + toVersionString();
	}

}
