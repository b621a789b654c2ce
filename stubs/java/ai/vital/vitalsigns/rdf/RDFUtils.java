/* Stand-in for the graph-object framework's RDF utilities: written from this project's callers, called members only. */
package ai.vital.vitalsigns.rdf;

import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.properties.PropertyMetadata;

public class RDFUtils {

	/**
	 * The name GraphObject.setProperty takes for this property: the registered short name, or the
	 * URI itself for an unregistered (external) property.
	 */
	public static String getPropertyShortName(String propertyURI) {
		PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().getProperty(propertyURI);
		return pm != null ? pm.getShortName() : propertyURI;
	}

}
