/* Stand-in for the graph-object framework's graph object base class: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.datatype.Truth;
import ai.vital.vitalsigns.model.property.BooleanProperty;
import ai.vital.vitalsigns.model.property.DateProperty;
import ai.vital.vitalsigns.model.property.DoubleProperty;
import ai.vital.vitalsigns.model.property.FloatProperty;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.IntegerProperty;
import ai.vital.vitalsigns.model.property.LongProperty;
import ai.vital.vitalsigns.model.property.MultiValueProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.model.property.TruthProperty;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;
import ai.vital.vitalsigns.properties.PropertyMetadata;
import ai.vital.vitalsigns.uri.URIGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A graph object: typed property values keyed by full property URI. The URI is kept under
 * VitalCoreOntology.URIProp; a new instance of a registered class carries its vitaltype and types.
 * setProperty takes a property's short name or full URI (or, on graph containers or with
 * external properties enabled, any other name), wraps raw Java values into the property's
 * class, and removes the property when the value is null.
 */
public abstract class GraphObject {

	private final Map<String, IProperty> properties = new LinkedHashMap<String, IProperty>();

	protected GraphObject() {
		String classURI = VitalSigns.get().getClassesRegistry().getClassURI(getClass());
		if(classURI != null) {
			properties.put(VitalCoreOntology.vitaltype.getURI(), new URIProperty(classURI));
			MultiValueProperty types = new MultiValueProperty();
			types.add(new URIProperty(classURI));
			properties.put(VitalCoreOntology.types.getURI(), types);
		}
	}

	public String getURI() {
		IProperty p = properties.get(VitalCoreOntology.URIProp.getURI());
		return p != null ? String.valueOf(p.rawValue()) : null;
	}

	public void setURI(String uri) {
		setProperty(VitalCoreOntology.URIProp.getURI(), uri);
	}

	/**
	 * A read-only view, keyed by full property URI (or by the name of an external property).
	 */
	public Map<String, IProperty> getPropertiesMap() {
		return Collections.unmodifiableMap(properties);
	}

	public void setProperty(String name, Object value) {
		PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().findProperty(name);
		boolean container = this instanceof VITAL_GraphContainerObject;
		if(pm == null && !container && !VitalSigns.get().getConfig().externalProperties) {
			throw new IllegalArgumentException("Property not found: " + name + " (class " + getClass().getName() + ")");
		}
		String key = pm != null ? pm.getURI() : name;
		if(value == null) {
			properties.remove(key);
			return;
		}
		properties.put(key, wrap(pm, value, pm == null || container));
	}

	/**
	 * The IProperty under this short name or URI, or null.
	 */
	public Object getProperty(String name) {
		PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().findProperty(name);
		return properties.get(pm != null ? pm.getURI() : name);
	}

	public void set(Class<?> propertyTrait, Object value) {
		setProperty(traitURI(propertyTrait), value);
	}

	/**
	 * The IProperty of a trait class (model.properties.Property_*), or null.
	 */
	public Object get(Class<?> propertyTrait) {
		return properties.get(traitURI(propertyTrait));
	}

	/**
	 * The raw value of a trait class's property, or null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getRaw(Class<?> propertyTrait) {
		IProperty p = properties.get(traitURI(propertyTrait));
		return p != null ? (T) p.rawValue() : null;
	}

	/**
	 * Sets a new unique URI and returns this object.
	 */
	public GraphObject generateURI(VitalApp app) {
		setURI(URIGenerator.generateURI(app, getClass(), true));
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" URI: ").append(getURI());
		for(Map.Entry<String, IProperty> e : properties.entrySet()) {
			sb.append(", ").append(e.getKey()).append("=").append(e.getValue());
		}
		return sb.toString();
	}

	private static String traitURI(Class<?> propertyTrait) {
		// A trait class is named after its core property: Property_hasSegmentID names NS + "hasSegmentID".
		PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().getProperty(VitalCoreOntology.NS + propertyTrait.getSimpleName().substring("Property_".length()));
		if(pm == null) throw new IllegalArgumentException("Unknown property trait: " + propertyTrait.getName());
		return pm.getURI();
	}

	/**
	 * IProperty values are kept as they are. A Collection becomes a MultiValueProperty; a single
	 * value of a multi-valued property becomes a one-element one. Raw values become the
	 * property's base class; a value that does not fit it fails, unless loose (external
	 * property, container object), where it is wrapped by its own Java type.
	 */
	private static IProperty wrap(PropertyMetadata pm, Object value, boolean loose) {
		Class<? extends IProperty> base = pm != null ? pm.getBaseClass() : null;
		String name = pm != null ? pm.getURI() : "external property";
		if(value instanceof MultiValueProperty) return (IProperty) value;
		if(value instanceof Collection) {
			if(pm != null && !pm.isMultipleValues()) throw new IllegalArgumentException("Property " + name + " is single-valued, got a collection");
			MultiValueProperty mv = new MultiValueProperty();
			for(Object v : (Collection<?>) value) {
				mv.add(wrapSingle(base, v, loose, name));
			}
			return mv;
		}
		IProperty single = wrapSingle(base, value, loose, name);
		if(pm != null && pm.isMultipleValues()) {
			MultiValueProperty mv = new MultiValueProperty();
			mv.add(single);
			return mv;
		}
		return single;
	}

	private static IProperty wrapSingle(Class<? extends IProperty> base, Object v, boolean loose, String name) {
		if(v == null) throw new IllegalArgumentException("Null element in value of " + name);
		if(v instanceof IProperty) return (IProperty) v;
		IProperty p = base != null ? convert(base, v) : null;
		if(p == null && loose) p = natural(v);
		if(p == null) throw new IllegalArgumentException("Cannot set a " + v.getClass().getName() + " value on " + name + " (" + (base != null ? base.getSimpleName() : "no type") + ")");
		return p;
	}

	private static IProperty convert(Class<? extends IProperty> base, Object v) {
		if(base == StringProperty.class && v instanceof CharSequence) return new StringProperty(v.toString());
		if(base == URIProperty.class && v instanceof CharSequence) return new URIProperty(v.toString());
		if(base == BooleanProperty.class && v instanceof Boolean) return new BooleanProperty((Boolean) v);
		if(base == DateProperty.class && v instanceof Date) return new DateProperty((Date) v);
		if(base == TruthProperty.class && v instanceof Truth) return new TruthProperty((Truth) v);
		if(v instanceof Number) {
			Number n = (Number) v;
			if(base == DoubleProperty.class) return new DoubleProperty(n.doubleValue());
			if(base == FloatProperty.class) return new FloatProperty(n.floatValue());
			if(base == IntegerProperty.class) return new IntegerProperty(n.intValue());
			if(base == LongProperty.class) return new LongProperty(n.longValue());
		}
		return null;
	}

	private static IProperty natural(Object v) {
		if(v instanceof CharSequence) return new StringProperty(v.toString());
		if(v instanceof Boolean) return new BooleanProperty((Boolean) v);
		if(v instanceof Date) return new DateProperty((Date) v);
		if(v instanceof Double) return new DoubleProperty((Double) v);
		if(v instanceof Float) return new FloatProperty((Float) v);
		if(v instanceof Integer) return new IntegerProperty((Integer) v);
		if(v instanceof Long) return new LongProperty((Long) v);
		if(v instanceof Truth) return new TruthProperty((Truth) v);
		return null;
	}

}
