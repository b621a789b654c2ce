/* Stand-in for the graph-object framework's core ontology terms: written from this project's callers, called members only. */
package ai.vital.vitalsigns.ontology;

/**
 * The core property URIs the code names. All of them are registered in the properties registry
 * by VitalSigns. The namespace is the stand-in's own.
 */
public class VitalCoreOntology {

	public static final String NS = "urn:stub:core#";

	/**
	 * An ontology term: just a URI.
	 */
	public static class Term {

		private final String uri;

		public Term(String uri) {
			this.uri = uri;
		}

		public String getURI() {
			return uri;
		}

		@Override
		public String toString() {
			return uri;
		}

	}

	public static final Term URIProp = new Term(NS + "URI");

	public static final Term vitaltype = new Term(NS + "vitaltype");

	public static final Term types = new Term(NS + "types");

	public static final Term hasOntologyIRI = new Term(NS + "hasOntologyIRI");

	public static final Term hasVersionIRI = new Term(NS + "hasVersionIRI");

	public static final Term hasEdgeSource = new Term(NS + "hasEdgeSource");

	public static final Term hasEdgeDestination = new Term(NS + "hasEdgeDestination");

	public static final Term hasHyperEdgeSource = new Term(NS + "hasHyperEdgeSource");

	public static final Term hasHyperEdgeDestination = new Term(NS + "hasHyperEdgeDestination");

}
