/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;

/**
 * Base class of hyperedges (not a VITAL_Edge). Source and destination are URIProperty values under
 * VitalCoreOntology.hasHyperEdgeSource / hasHyperEdgeDestination.
 */
public class VITAL_HyperEdge extends GraphObject {

	public VITAL_HyperEdge() {
	}

	public String getSourceURI() {
		IProperty p = (IProperty) getProperty(VitalCoreOntology.hasHyperEdgeSource.getURI());
		return p != null ? String.valueOf(p.rawValue()) : null;
	}

	public void setSourceURI(String uri) {
		setProperty(VitalCoreOntology.hasHyperEdgeSource.getURI(), uri != null ? URIProperty.withString(uri) : null);
	}

	public String getDestinationURI() {
		IProperty p = (IProperty) getProperty(VitalCoreOntology.hasHyperEdgeDestination.getURI());
		return p != null ? String.valueOf(p.rawValue()) : null;
	}

	public void setDestinationURI(String uri) {
		setProperty(VitalCoreOntology.hasHyperEdgeDestination.getURI(), uri != null ? URIProperty.withString(uri) : null);
	}

}
