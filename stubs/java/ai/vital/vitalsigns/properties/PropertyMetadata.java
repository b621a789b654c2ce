/* Stand-in for the graph-object framework's property metadata: written from this project's callers, called members only. */
package ai.vital.vitalsigns.properties;

import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;

public class PropertyMetadata {

	private final String uri;

	private final String shortName;

	private final Class<? extends IProperty> baseClass;

	private final boolean multipleValues;

	private final PropertyMetadata parent;

	private final VitalCoreOntology.Term pattern;

	public PropertyMetadata(String uri, String shortName, Class<? extends IProperty> baseClass, boolean multipleValues, PropertyMetadata parent) {
		this.uri = uri;
		this.shortName = shortName;
		this.baseClass = baseClass;
		this.multipleValues = multipleValues;
		this.parent = parent;
		this.pattern = new VitalCoreOntology.Term(uri);
	}

	public String getURI() {
		return uri;
	}

	/**
	 * The name GraphObject.setProperty takes for this property (the full URI when the short
	 * form was already taken by another property).
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * One of the 11 concrete property classes (never MultiValueProperty).
	 */
	public Class<? extends IProperty> getBaseClass() {
		return baseClass;
	}

	public boolean isMultipleValues() {
		return multipleValues;
	}

	/**
	 * The stand-in has no transient properties.
	 */
	public boolean isTransientProperty() {
		return false;
	}

	/**
	 * The parent property, or null.
	 */
	public PropertyMetadata getParent() {
		return parent;
	}

	/**
	 * The ontology term of the property.
	 */
	public VitalCoreOntology.Term getPattern() {
		return pattern;
	}

	@Override
	public String toString() {
		return "PropertyMetadata " + uri;
	}

}
