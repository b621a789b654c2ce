/* Stand-in for the graph-object framework's classes registry: written from this project's callers, called members only. */
package ai.vital.vitalsigns.classes;

import ai.vital.vitalsigns.model.DomainOntology;
import ai.vital.vitalsigns.model.GraphObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered graph object classes, by class URI and by Java class. The class hierarchy is the
 * Java one. Filled through VitalSigns.registerClass.
 */
public class ClassesRegistry {

	private final Map<String, ClassMetadata> byURI = new LinkedHashMap<String, ClassMetadata>();

	private final Map<Class<?>, ClassMetadata> byClass = new LinkedHashMap<Class<?>, ClassMetadata>();

	public synchronized ClassMetadata register(Class<? extends GraphObject> clazz, String classURI, DomainOntology domain) {
		ClassMetadata old = byClass.remove(clazz);
		if(old != null) byURI.remove(old.getURI());
		old = byURI.remove(classURI);
		if(old != null) byClass.remove(old.getClazz());
		ClassMetadata cm = new ClassMetadata(classURI, clazz, domain);
		byURI.put(classURI, cm);
		byClass.put(clazz, cm);
		return cm;
	}

	/**
	 * Null when the class is not registered.
	 */
	public synchronized ClassMetadata getClassMetadata(Class<?> clazz) {
		return byClass.get(clazz);
	}

	/**
	 * The registered classes that are the given class or extend it; with includeSelf the given
	 * class comes first.
	 */
	public synchronized List<ClassMetadata> getSubclasses(ClassMetadata cm, boolean includeSelf) {
		List<ClassMetadata> l = new ArrayList<ClassMetadata>();
		if(includeSelf) l.add(cm);
		for(ClassMetadata c : byURI.values()) {
			if(c.getClazz() == cm.getClazz()) continue;
			if(cm.getClazz().isAssignableFrom(c.getClazz())) l.add(c);
		}
		return l;
	}

	/**
	 * Null when the class is not registered.
	 */
	public synchronized String getClassURI(Class<?> clazz) {
		ClassMetadata cm = byClass.get(clazz);
		return cm != null ? cm.getURI() : null;
	}

	/**
	 * Null when no class has this URI.
	 */
	public synchronized ClassMetadata getClass(String classURI) {
		return byURI.get(classURI);
	}

	/**
	 * Null when no class has this URI.
	 */
	public synchronized Class<? extends GraphObject> getGraphObjectClass(String classURI) {
		ClassMetadata cm = byURI.get(classURI);
		return cm != null ? cm.getClazz() : null;
	}

	/**
	 * The registered class with this Java class name, or null.
	 */
	public synchronized Class<? extends GraphObject> getGraphObjectClassByName(String javaClassName) {
		for(Class<?> c : byClass.keySet()) {
			if(c.getName().equals(javaClassName)) return byClass.get(c).getClazz();
		}
		return null;
	}

}
