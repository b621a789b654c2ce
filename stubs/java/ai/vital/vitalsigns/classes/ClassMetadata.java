/* Stand-in for the graph-object framework's class metadata: written from this project's callers, called members only. */
package ai.vital.vitalsigns.classes;

import ai.vital.vitalsigns.model.DomainOntology;
import ai.vital.vitalsigns.model.GraphObject;

public class ClassMetadata {

	private final String uri;

	private final Class<? extends GraphObject> clazz;

	private final DomainOntology domain;

	public ClassMetadata(String uri, Class<? extends GraphObject> clazz, DomainOntology domain) {
		this.uri = uri;
		this.clazz = clazz;
		this.domain = domain;
	}

	public String getURI() {
		return uri;
	}

	public Class<? extends GraphObject> getClazz() {
		return clazz;
	}

	public DomainOntology getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return "ClassMetadata " + uri + " " + clazz.getName();
	}

}
