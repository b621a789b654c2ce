/* Stand-in for the graph-object framework's registry singleton: written from this project's callers, called members only.
 * A caller registers its own domain model, e.g.:
 *   DomainOntology d = new DomainOntology("http://example.org/shop", "1.0.0");
 *   VitalSigns.get().registerClass(Product.class, "http://example.org/shop#Product", d);   // Product extends VITAL_Node
 *   VitalSigns.get().registerProperty("http://example.org/shop#hasPrice", DoubleProperty.class, false, null); // set as "price"
 */
package ai.vital.vitalsigns;

import ai.vital.vitalsigns.classes.ClassMetadata;
import ai.vital.vitalsigns.classes.ClassesRegistry;
import ai.vital.vitalsigns.conf.VitalSignsConfig;
import ai.vital.vitalsigns.model.AggregationResult;
import ai.vital.vitalsigns.model.DomainOntology;
import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning;
import ai.vital.vitalsigns.model.GraphMatch;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_Edge;
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject;
import ai.vital.vitalsigns.model.VITAL_HyperEdge;
import ai.vital.vitalsigns.model.VITAL_HyperNode;
import ai.vital.vitalsigns.model.VITAL_Node;
import ai.vital.vitalsigns.model.VitalApp;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.VitalTransaction;
import ai.vital.vitalsigns.model.property.BooleanProperty;
import ai.vital.vitalsigns.model.property.DoubleProperty;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.LongProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;
import ai.vital.vitalsigns.properties.PropertiesRegistry;
import ai.vital.vitalsigns.properties.PropertyMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the classes and properties registries, the loaded domains and the configuration. The core
 * domain (IRI "urn:stub:core", version 1.0.0) with the core classes and properties is registered
 * on first use.
 */
public class VitalSigns {

	private static final VitalSigns INSTANCE = new VitalSigns();

	private final ClassesRegistry classesRegistry = new ClassesRegistry();

	private final PropertiesRegistry propertiesRegistry = new PropertiesRegistry();

	private final VitalSignsConfig config = new VitalSignsConfig();

	private final Map<String, DomainOntology> domains = new LinkedHashMap<String, DomainOntology>();

	private VitalSigns() {
		registerCore();
	}

	public static VitalSigns get() {
		return INSTANCE;
	}

	/**
	 * Registers a graph object class (a subclass of VITAL_Node, VITAL_Edge, VITAL_HyperNode or
	 * VITAL_HyperEdge, with a public no-argument constructor) under its class URI, in a domain
	 * (registered too). Its parent is its Java superclass. Registering again replaces.
	 */
	public synchronized ClassMetadata registerClass(Class<? extends GraphObject> clazz, String classURI, DomainOntology domain) {
		domains.put(domain.getUri(), domain);
		return classesRegistry.register(clazz, classURI, domain);
	}

	/**
	 * Registers a property by full URI, with its value class (one of the 11 concrete property
	 * classes), whether it holds several values, and its parent property URI (registered
	 * before) or null. Its short name, accepted by setProperty, is the local name without a
	 * leading "has", decapitalized ("...#hasPrice" gives "price"; see
	 * PropertyMetadata.getShortName()). Registering again replaces.
	 */
	public synchronized PropertyMetadata registerProperty(String propertyURI, Class<? extends IProperty> baseClass, boolean multipleValues, String parentPropertyURI) {
		return propertiesRegistry.register(propertyURI, baseClass, multipleValues, parentPropertyURI);
	}

	public ClassesRegistry getClassesRegistry() {
		return classesRegistry;
	}

	public PropertiesRegistry getPropertiesRegistry() {
		return propertiesRegistry;
	}

	/**
	 * The domain of a registered class, or null.
	 */
	public synchronized DomainOntology getClassDomainOntology(Class<? extends GraphObject> clazz) {
		ClassMetadata cm = classesRegistry.getClassMetadata(clazz);
		return cm != null ? domains.get(cm.getDomain().getUri()) : null;
	}

	public synchronized List<DomainOntology> getDomainList() {
		return new ArrayList<DomainOntology>(domains.values());
	}

	/**
	 * Domain IRI to imported domain IRIs. The stand-in records no imports, so it is empty.
	 */
	public Map<String, List<String>> getOntologyURI2ImportsTree() {
		return Collections.emptyMap();
	}

	/**
	 * The domain with this IRI, or null.
	 */
	public synchronized DomainOntology getDomainOntology(String ontologyIRI) {
		return domains.get(ontologyIRI);
	}

	public VitalSignsConfig getConfig() {
		return config;
	}

	private void registerCore() {

		DomainOntology core = new DomainOntology("urn:stub:core", "1.0.0");

		for(Class<? extends GraphObject> c : Arrays.asList(VITAL_Node.class, VITAL_Edge.class, VITAL_HyperNode.class, VITAL_HyperEdge.class,
				VITAL_GraphContainerObject.class, GraphMatch.class, AggregationResult.class, DynamoDBVitalProvisioning.class,
				VitalApp.class, VitalSegment.class, VitalTransaction.class)) {
			registerClass(c, VitalCoreOntology.NS + c.getSimpleName(), core);
		}

		registerProperty(VitalCoreOntology.URIProp.getURI(), URIProperty.class, false, null);
		registerProperty(VitalCoreOntology.vitaltype.getURI(), URIProperty.class, false, null);
		registerProperty(VitalCoreOntology.types.getURI(), URIProperty.class, true, null);
		registerProperty(VitalCoreOntology.hasOntologyIRI.getURI(), URIProperty.class, false, null);
		registerProperty(VitalCoreOntology.hasVersionIRI.getURI(), StringProperty.class, false, null);
		registerProperty(VitalCoreOntology.hasEdgeSource.getURI(), URIProperty.class, false, null);
		registerProperty(VitalCoreOntology.hasEdgeDestination.getURI(), URIProperty.class, false, null);
		registerProperty(VitalCoreOntology.hasHyperEdgeSource.getURI(), URIProperty.class, false, null);
		registerProperty(VitalCoreOntology.hasHyperEdgeDestination.getURI(), URIProperty.class, false, null);
		registerProperty(VitalCoreOntology.NS + "hasProvenance", URIProperty.class, false, null);
		registerProperty(VitalCoreOntology.NS + "hasSegmentID", StringProperty.class, false, null);
		registerProperty(VitalCoreOntology.NS + "hasTransactionID", StringProperty.class, false, null);
		registerProperty(VitalCoreOntology.NS + "value", DoubleProperty.class, false, null);
		registerProperty(VitalCoreOntology.NS + "aggregationType", StringProperty.class, false, null);

		for(String p : Arrays.asList("read", "write", "string_index_read", "string_index_write", "number_index_read", "number_index_write")) {
			registerProperty(VitalCoreOntology.NS + "hasProperties_" + p, LongProperty.class, false, null);
		}

		for(String t : Arrays.asList("node", "edge", "hyperNode", "hyperEdge")) {
			registerProperty(VitalCoreOntology.NS + t + "_stored", BooleanProperty.class, false, null);
			registerProperty(VitalCoreOntology.NS + t + "_indexed", BooleanProperty.class, false, null);
			registerProperty(VitalCoreOntology.NS + t + "_read", LongProperty.class, false, null);
			registerProperty(VitalCoreOntology.NS + t + "_write", LongProperty.class, false, null);
		}
	}

}
