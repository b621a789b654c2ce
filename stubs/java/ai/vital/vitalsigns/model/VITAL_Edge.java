/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;

/**
 * Base class of edges. Source and destination are URIProperty values under
 * VitalCoreOntology.hasEdgeSource / hasEdgeDestination.
 */
public class VITAL_Edge extends GraphObject {

	public VITAL_Edge() {
	}

	public String getSourceURI() {
		IProperty p = (IProperty) getProperty(VitalCoreOntology.hasEdgeSource.getURI());
		return p != null ? String.valueOf(p.rawValue()) : null;
	}

	public void setSourceURI(String uri) {
		setProperty(VitalCoreOntology.hasEdgeSource.getURI(), uri != null ? URIProperty.withString(uri) : null);
	}

	public String getDestinationURI() {
		IProperty p = (IProperty) getProperty(VitalCoreOntology.hasEdgeDestination.getURI());
		return p != null ? String.valueOf(p.rawValue()) : null;
	}

	public void setDestinationURI(String uri) {
		setProperty(VitalCoreOntology.hasEdgeDestination.getURI(), uri != null ? URIProperty.withString(uri) : null);
	}

}
