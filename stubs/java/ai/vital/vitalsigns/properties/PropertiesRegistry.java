/* Stand-in for the graph-object framework's properties registry: written from this project's callers, called members only. */
package ai.vital.vitalsigns.properties;

import ai.vital.vitalsigns.model.property.IProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered properties, by full URI and by short name. Filled through VitalSigns.registerProperty.
 */
public class PropertiesRegistry {

	private final Map<String, PropertyMetadata> byURI = new LinkedHashMap<String, PropertyMetadata>();

	private final Map<String, PropertyMetadata> byShortName = new HashMap<String, PropertyMetadata>();

	public synchronized PropertyMetadata register(String uri, Class<? extends IProperty> baseClass, boolean multipleValues, String parentURI) {
		PropertyMetadata parent = null;
		if(parentURI != null) {
			parent = byURI.get(parentURI);
			if(parent == null) throw new IllegalArgumentException("Parent property not registered: " + parentURI);
		}
		String shortName = shortName(uri);
		PropertyMetadata taken = byShortName.get(shortName);
		if(taken != null && !taken.getURI().equals(uri)) {
			// The short form belongs to another property: this one is set by its full URI.
			shortName = uri;
		}
		PropertyMetadata old = byURI.get(uri);
		if(old != null) byShortName.remove(old.getShortName());
		PropertyMetadata pm = new PropertyMetadata(uri, shortName, baseClass, multipleValues, parent);
		byURI.put(uri, pm);
		byShortName.put(shortName, pm);
		return pm;
	}

	/**
	 * Null for an unknown or external property.
	 */
	public synchronized PropertyMetadata getProperty(String propertyURI) {
		return byURI.get(propertyURI);
	}

	/**
	 * By full URI, else by short name; null when neither is registered.
	 */
	public synchronized PropertyMetadata findProperty(String nameOrURI) {
		PropertyMetadata pm = byURI.get(nameOrURI);
		return pm != null ? pm : byShortName.get(nameOrURI);
	}

	/**
	 * All properties below pm (children, grandchildren, ...); with includeSelf pm comes first.
	 */
	public synchronized List<PropertyMetadata> getSubProperties(PropertyMetadata pm, boolean includeSelf) {
		List<PropertyMetadata> l = new ArrayList<PropertyMetadata>();
		if(includeSelf) l.add(pm);
		for(PropertyMetadata p : byURI.values()) {
			for(PropertyMetadata a = p.getParent(); a != null; a = a.getParent()) {
				if(a.getURI().equals(pm.getURI())) {
					l.add(p);
					break;
				}
			}
		}
		return l;
	}

	/**
	 * The local name (after '#', else after the last '/'), without a leading "has" before an
	 * upper-case letter, then decapitalized: "http://ex.org/shop#hasPrice" gives "price",
	 * "urn:stub:core#hasSegmentID" gives "segmentID", "urn:stub:core#URI" gives "URI".
	 */
	public static String shortName(String uri) {
		int i = uri.lastIndexOf('#');
		if(i < 0) i = uri.lastIndexOf('/');
		String s = uri.substring(i + 1);
		if(s.length() > 3 && s.startsWith("has") && Character.isUpperCase(s.charAt(3))) {
			s = s.substring(3);
		}
		if(s.length() > 1 && Character.isUpperCase(s.charAt(1))) return s;
		return s.isEmpty() ? uri : Character.toLowerCase(s.charAt(0)) + s.substring(1);
	}

}
