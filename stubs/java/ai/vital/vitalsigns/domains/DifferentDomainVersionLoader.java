/* Stand-in for the graph-object framework's domain version helpers: written from this project's callers, called members only. */
package ai.vital.vitalsigns.domains;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A versioned copy of a domain has the IRI "<domain IRI>_v<version>", e.g. "http://ex.org/shop_v1.2.0";
 * its classes and properties are "<domain IRI>_v<version>#<name>".
 */
public class DifferentDomainVersionLoader {

	static final Pattern VERSIONED = Pattern.compile("(.+)_v(\\d+(?:\\.\\d+)*)");

	public static class VersionedDomain {

		/**
		 * The domain IRI without its version part.
		 */
		public String domainURI;

		/**
		 * The version, or null when the IRI has none.
		 */
		public String versionPart;

		public static VersionedDomain analyze(String domainURI) {
			VersionedDomain vd = new VersionedDomain();
			Matcher m = VERSIONED.matcher(domainURI);
			if(m.matches()) {
				vd.domainURI = m.group(1);
				vd.versionPart = m.group(2);
			} else {
				vd.domainURI = domainURI;
			}
			return vd;
		}

	}

	public static class VersionedURI {

		/**
		 * The URI with any version part of its namespace removed; an unversioned URI as given.
		 */
		public String versionlessURI;

		public static VersionedURI analyze(String uri) {
			VersionedURI vu = new VersionedURI();
			vu.versionlessURI = uri;
			int hash = uri.indexOf('#');
			if(hash > 0) {
				Matcher m = VERSIONED.matcher(uri.substring(0, hash));
				if(m.matches()) {
					vu.versionlessURI = m.group(1) + uri.substring(hash);
				}
			}
			return vu;
		}

	}

}
