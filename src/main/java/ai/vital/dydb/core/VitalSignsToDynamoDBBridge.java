/*
 * Converts VitalSigns graph objects to DynamoDB attribute maps and back, and builds the
 * per-property index rows written to a separate properties table. graphObjectToDynDB walks the
 * object's property map and turns each value into an S, SS, N or NS attribute according to its
 * property class. Along the way it swaps S3-mapped strings for a marker and checks a running UTF-8
 * size estimate and a property count against limits in CoreOperations. dynDBToGraphObject does the
 * reverse: it matches the stored ontology and version IRIs against loaded domains, builds a
 * mapping that turns stored versionless URIs into loaded versioned ones, creates an instance of
 * the class and decodes each attribute through deserializeValue. graphObjectToDynDBProperties
 * emits one put request per property plus a PropertiesList row, grouped by table name.
 */
package ai.vital.dydb.core;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.s3.S3Facade.MappedS3Value;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.classes.ClassMetadata;
import ai.vital.vitalsigns.conf.VitalSignsConfig.VersionEnforcement;
import ai.vital.vitalsigns.datatype.Truth;
import ai.vital.vitalsigns.domains.DifferentDomainVersionLoader.VersionedDomain;
import ai.vital.vitalsigns.domains.DifferentDomainVersionLoader.VersionedURI;
import ai.vital.vitalsigns.model.DomainOntology;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject;
import ai.vital.vitalsigns.model.properties.Property_types;
import ai.vital.vitalsigns.model.property.BooleanProperty;
import ai.vital.vitalsigns.model.property.DateProperty;
import ai.vital.vitalsigns.model.property.DoubleProperty;
import ai.vital.vitalsigns.model.property.FloatProperty;
import ai.vital.vitalsigns.model.property.GeoLocationProperty;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.IntegerProperty;
import ai.vital.vitalsigns.model.property.LongProperty;
import ai.vital.vitalsigns.model.property.MultiValueProperty;
import ai.vital.vitalsigns.model.property.OtherProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.model.property.TruthProperty;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;
import ai.vital.vitalsigns.properties.PropertyMetadata;
import ai.vital.vitalsigns.rdf.RDFUtils;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VitalSignsToDynamoDBBridge {
	
	private final static Logger log = LoggerFactory.getLogger(VitalSignsToDynamoDBBridge.class);
	
	/**
	 * Property URIs that the main loop of graphObjectToDynDB ignores; vitaltype and types are
	 * written once after the loop, under the short attribute names "vitaltype" and "types".
	 */
	private static Set<String> propertiesToSkip = new HashSet<String>( Arrays.asList(  VitalCoreOntology.vitaltype.getURI() , VitalCoreOntology.types.getURI()));
	/**
	 * Names left out of the PropertiesList row built by graphObjectToDynDBProperties; these
	 * properties still get their own index rows there.
	 */
	private static Set<String> propertiesUnListed = new HashSet<String>( Arrays.asList( VitalCoreOntology.vitaltype.getURI()  , VitalCoreOntology.types.getURI()  ) );
	
	/**
	 * Attribute keys that the generic loop of dynDBToGraphObject skips, because they are read
	 * separately or are bookkeeping; every other stored key must resolve to an external or
	 * registered property.
	 */
	private static Set<String> staticAttrsSet = new HashSet<String>( Arrays.asList( "URI", "vitaltype", "types", VitalCoreOntology.hasOntologyIRI.getURI(), VitalCoreOntology.hasVersionIRI.getURI(), "external_fields") );
	
	/**
	 * Base classes that isStringNotNumberProperty reports as string-indexed.
	 */
	private static Set<Class<? extends IProperty>> stringProperties = new HashSet<Class<? extends IProperty>>( Arrays.asList(BooleanProperty.class, GeoLocationProperty.class, OtherProperty.class, StringProperty.class, TruthProperty.class, URIProperty.class ) );
	
	/**
	 * Base classes that isStringNotNumberProperty reports as number-indexed; dates are included
	 * because both writers store them as epoch milliseconds.
	 */
	private static Set<Class<? extends IProperty>> numberProperties = new HashSet<Class<? extends IProperty>>( Arrays.asList(DateProperty.class, DoubleProperty.class, FloatProperty.class, IntegerProperty.class, LongProperty.class) );
	
	/**
	 * Result of graphObjectToDynDB: the item attributes, plus the S3 values chosen by the S3
	 * facade, whose attributes hold only a marker and key.
	 */
	public static class DynamoDBConvertedObject {
		
		public Map<String, AttributeValue> attributes;
		
		public Map<String, MappedS3Value> s3Values;

		public DynamoDBConvertedObject(
				Map<String, AttributeValue> attributes,
				Map<String, MappedS3Value> s3Values) {
			super();
			this.attributes = attributes;
			this.s3Values = s3Values;
		}
		
	}
	
	/**
	 * Builds the main-table item for go. It sets the ontology and version IRI properties for the
	 * duration of the loop so they are written like ordinary properties. It throws on a null or
	 * empty URI, a missing domain ontology, an unhandled property class, too many properties or
	 * too large an estimated size.
	 */
	public static DynamoDBConvertedObject graphObjectToDynDB(DynamoDBDriver dydb, DynamoDBVitalSegment seg, GraphObject go) {
		
		String uri = go.getURI();
		
		if(uri == null) throw new RuntimeException("Null URI in graph object.");
		if(uri.isEmpty()) throw new RuntimeException("Empty URI in graph object.");
		
		// The domain ontology supplies the IRI and version string stored with the item;
		// dynDBToGraphObject compares them against the loaded domains.
		DomainOntology oo = VitalSigns.get().getClassDomainOntology(go.getClass());
		if(oo == null) throw new RuntimeException("Domain ontology for class: " + go.getClass().getCanonicalName() + " not found");
		
		//set the property of ontology
		go.setProperty("ontologyIRI", oo.getUri());
		go.setProperty("versionIRI", oo.toVersionString());
		
		// Running estimate of the item's UTF-8 size: each attribute name plus its value, with one
		// extra byte per set member; it is compared with MAX_ITEM_UTF8_BYTE_LENGTH_LIMIT at the
		// end.
		int approxSizeBytes = 0;

		Map<String, AttributeValue> result = new HashMap<String, AttributeValue>();
		
		//guess properties that go to s3
		Map<String, MappedS3Value> s3Values = dydb.getS3Facade().filterS3Properties(seg, go);

		// Holds name::class entries for properties that have no registry metadata; it is created
		// lazily, so the external_fields attribute is written only when at least one such property
		// exists.
		Set<String> externalFieldsSet = null;
		
		for(Entry<String, IProperty> pe : go.getPropertiesMap().entrySet()) {
			
			String pk = pe.getKey();
			
			IProperty p = pe.getValue().unwrapped();
			
			if(propertiesToSkip.contains(pk)) continue;
			
			PropertyMetadata pm = VitalSigns.get().getPropertiesRegistry().getProperty(pk);
			
			String name = pk;
			
			// Attribute names are stored without a version, so items written under different
			// domain versions share names; dynDBToGraphObject maps them back with toOldVersion.
			name = oldVersionFilter(name);
			
			if(pm != null) {
				if(pm.isTransientProperty()) continue;
			}
			
			Collection<IProperty> multiValue = null;
			IProperty singleValue = null;
			
			Class<? extends IProperty> clazz = null;
			
			// A property declared multi-valued but holding one plain value is wrapped in a
			// one-element list below, so it is still written as a set; deserializeValue insists
			// that multi-valued properties use SS or NS.
			boolean singleMultiple = false;
			if(pm != null) {
				singleMultiple = pm.isMultipleValues();
			}
			
			if(p instanceof MultiValueProperty) {
				multiValue = (MultiValueProperty) p;
				// Empty collections are dropped, since DynamoDB sets cannot be empty. The class of
				// the first element decides the encoding for the whole collection.
				if(multiValue.isEmpty()) continue;
				clazz = multiValue.iterator().next().getClass();
			} else {
				if(singleMultiple) {
					multiValue = Arrays.asList(p);
				} else {
					singleValue = p;
				}
				clazz = p.getClass();
			}
			
			
			
			//handle external property - we kind of ignore multiple value property
			
			if(pm == null) {
				// external property
				if(externalFieldsSet == null) {
					externalFieldsSet = new HashSet<String>();
				}
				externalFieldsSet.add(name + "::" + clazz.getCanonicalName());
			}
			
			if( (multiValue != null && multiValue.size() == 0) || (multiValue == null && singleValue == null) ) continue;
			
			//store the value as a property
			
			Set<String> stringValuesSet = null;
			// Each branch below fills exactly one of stringValuesSet, numberValuesSet, stringValue
			// or numberValue, or throws; the holder that is filled decides whether the attribute
			// becomes SS, NS, S or N.
			Set<Number> numberValuesSet = null;
			
			Number numberValue = null;
			String stringValue = null;
			
			//flag the values
			if(BooleanProperty.class.equals(clazz)) {
				
				if(multiValue != null) {
					
					stringValuesSet = new HashSet<String>();
					
					for(IProperty pp : multiValue) {
						// Booleans are kept as text; deserializeValue reads them back with
						// Boolean.parseBoolean.
						stringValuesSet.add(""+pp.rawValue());
					}
					
				} else {
					
					stringValue = ""+singleValue.rawValue();
					
				}
				
			} else if(DateProperty.class.equals(clazz)) {
				
				if(multiValue != null) {
					
					numberValuesSet = new HashSet<Number>();
					
					for(IProperty pp : multiValue) {
						
						DateProperty dp = (DateProperty) pp;
						// Dates are stored as epoch milliseconds; deserializeValue rebuilds them
						// with new Date(Long.parseLong(...)).
						numberValuesSet.add(dp.getTime());
						
					}
					
				} else {
					
					numberValue = ((DateProperty)singleValue).getTime();
					
				}
				
			} else if(DoubleProperty.class.equals(clazz)) {
				
				if(multiValue != null) {
					
					numberValuesSet = new HashSet<Number>();
					
					for(IProperty pp : multiValue) {
						
						DoubleProperty dp = (DoubleProperty) pp;
						numberValuesSet.add(dp.doubleValue());
						
					}
					
				} else {
					
					numberValue = ((DoubleProperty)singleValue).doubleValue();
					
				}
				
			} else if(FloatProperty.class.equals(clazz)) {

				if(multiValue != null) {
					
					numberValuesSet = new HashSet<Number>();
					
					for(IProperty pp : multiValue) {
						
						FloatProperty fp = (FloatProperty) pp;
						numberValuesSet.add(fp.floatValue());
						
					}
					
				} else {
	
					numberValue = ((FloatProperty)singleValue).floatValue();
	
				}
				
			} else if(GeoLocationProperty.class.equals(clazz)) {
				
				if(multiValue != null) {
					
					stringValuesSet = new HashSet<String>();
					
					for(IProperty pp : multiValue) {
						
						GeoLocationProperty glp = (GeoLocationProperty) pp;
						
						// Geo locations are stored as their RDF value text, which
						// GeoLocationProperty.fromRDFString parses on read.
						stringValuesSet.add(glp.toRDFValue());
						
					}
					
				} else {
	
					stringValue = ((GeoLocationProperty)singleValue).toRDFValue();
	
				}
				
			} else if(IntegerProperty.class.equals(clazz)) {
			
				if(multiValue != null) {
					
					numberValuesSet = new HashSet<Number>();
					
					for(IProperty pp : multiValue) {
						
						IntegerProperty ip = (IntegerProperty) pp;
						numberValuesSet.add(ip.intValue());
						
					}
					
				} else {
	
					numberValue = ((IntegerProperty)singleValue).intValue();
	
				}
				
			} else if(LongProperty.class.equals(clazz)) {
			
				if(multiValue != null) {
					
					numberValuesSet = new HashSet<Number>();
					
					for(IProperty pp : multiValue) {
						
						LongProperty ip = (LongProperty) pp;
						numberValuesSet.add(ip.longValue());
						
					}
					
				} else {
	
					numberValue = ((LongProperty)singleValue).longValue();
	
				}
				
			} else if(OtherProperty.class.equals(clazz)) {
				
				if(multiValue != null) {
					
					stringValuesSet = new HashSet<String>();
					
					for(IProperty pp : multiValue) {
						
						OtherProperty sp = (OtherProperty) pp;
						// Other properties are stored as their RDF string and parsed back with
						// OtherProperty.fromRDFString.
						stringValuesSet.add(sp.toRDFString());
						
					}
					
				} else {
	
					stringValue = ((OtherProperty)singleValue).toRDFString();
	
				}					
				
			} else if(StringProperty.class.equals(clazz)) {
			
				// A string picked for S3 is replaced by one S attribute holding the marker ::S3::
				// followed by its key, e.g. key a/b becomes ::S3::a/b. deserializeValue strips the
				// prefix and fetches the text when resolveS3 is true.
				String s3Path = null;
				
				MappedS3Value mapped = s3Values.get(name);
				
				if(mapped != null) {
					s3Path = mapped.s3Key;
				}
				
				if(s3Path != null) {
					stringValue = "::S3::" + s3Path; 
				} else {

					if(multiValue != null) {

						stringValuesSet = new HashSet<String>();

						for(IProperty pp : multiValue) {

							StringProperty sp = (StringProperty) pp;
							stringValuesSet.add(sp.toString());

						}

					} else {

						stringValue = ((StringProperty)singleValue).toString();

					}	
					
				}
				
			} else if(TruthProperty.class.equals(clazz)) {
			
				if(multiValue != null) {
					
					stringValuesSet = new HashSet<String>();
					
					for(IProperty pp : multiValue) {
						// Truth values are stored as raw text and parsed back with
						// Truth.fromString.
						stringValuesSet.add(""+pp.rawValue());
					}
					
				} else {
					
					stringValue = ""+singleValue.rawValue();
					
				}
				
			} else if(URIProperty.class.equals(clazz)) {
				
				if(multiValue != null) {
					
					stringValuesSet = new HashSet<String>();
					
					for(IProperty pp : multiValue) {
						
						URIProperty sp = (URIProperty) pp;
						stringValuesSet.add(sp.get());
						
					}
					
				} else {
	
					stringValue = ((URIProperty)singleValue).toString();
	
				}
				
			} else {
				
				// Any class outside the eleven handled here stops the whole conversion.
				throw new RuntimeException("Unhandled property type: " + clazz);
				
			}
			
			// Set size is the name once, then each member plus one byte, e.g. name tags with
			// members a and bc adds 4 + 2 + 3 = 9.
			if(stringValuesSet != null) {
				result.put(name, new AttributeValue().withSS(stringValuesSet));
				approxSizeBytes += name.getBytes(CoreOperations.UTF_8).length;
				for(String s : stringValuesSet) {
					approxSizeBytes += s.getBytes(CoreOperations.UTF_8).length + 1;
				}
			}
			
			if(stringValue != null) {
				// An empty string is not stored at all, so it reads back as an absent property.
				if(stringValue.isEmpty()) continue;
				result.put(name, new AttributeValue().withS(stringValue));
				approxSizeBytes += name.getBytes(CoreOperations.UTF_8).length + stringValue.getBytes(CoreOperations.UTF_8).length;
			}
			
			if(numberValuesSet != null) {
				Set<String> numberStrings = new HashSet<String>();
				approxSizeBytes += name.getBytes(CoreOperations.UTF_8).length;
				for(Number nn : numberValuesSet) {
					// Numbers are written in Java's decimal text, e.g. Integer 5 gives "5" and
					// Double 5.0 gives "5.0"; the read side parses them with the matching parse
					// method.
					String n = "" + nn;
					numberStrings.add(n);
					approxSizeBytes += n.getBytes(CoreOperations.UTF_8).length + 1;
				}
				result.put(name, new AttributeValue().withNS(numberStrings));
			}
			
			if(numberValue != null) {
				String nVal = "" + numberValue;
				result.put(name, new AttributeValue().withN(nVal));
				approxSizeBytes += name.getBytes(CoreOperations.UTF_8).length + nVal.getBytes(CoreOperations.UTF_8).length;
			}
		}
		
		// Clears the IRI properties that were set for this conversion, so go no longer carries
		// them once the method returns.
		go.setProperty("ontologyIRI", null);
		go.setProperty("versionIRI", null);
		
		// Only property attributes are counted here; URI, vitaltype, types and external_fields are
		// added after the check.
		if(result.size() > CoreOperations.MAX_PROPERTIES_COUNT) {
			throw new RuntimeException("Max properties count exceeded: " + CoreOperations.MAX_PROPERTIES_COUNT);
		}
		
		result.put("URI", new AttributeValue().withS(go.getURI()));
		
		approxSizeBytes += "URI".getBytes(CoreOperations.UTF_8).length + go.getURI().getBytes(CoreOperations.UTF_8).length;
		
		
		// The class URI is stored versionless, like the property names, and is mapped back on
		// read.
		String vitalType = VitalSigns.get().getClassesRegistry().getClassURI(go.getClass());
		
		//store the versionless class URI
		vitalType = oldVersionFilter(vitalType);
		
		result.put("vitaltype", new AttributeValue().withS(vitalType));
		
		approxSizeBytes += "vitaltype".getBytes(CoreOperations.UTF_8).length + vitalType.getBytes(CoreOperations.UTF_8).length;
		
		IProperty typesProperty = (IProperty) go.get(Property_types.class);

		Set<String> typesSet = null;
		
		if(typesProperty != null) {
			// The raw value of the types property is treated as a collection of URI strings.
			Collection<?> typesMultivalueProperty = (Collection<?>) typesProperty.rawValue();
			
			for(Object t : typesMultivalueProperty) {
				if(typesSet == null) typesSet = new HashSet<String>();
				typesSet.add((String) t);
			}
		}
		
		// The types attribute is written only when at least one type exists; dynDBToGraphObject
		// throws when it is missing.
		if(typesSet != null && typesSet.size() >= 1) {
			result.put("types", new AttributeValue().withSS(typesSet));
			approxSizeBytes += "types".getBytes(CoreOperations.UTF_8).length;
			for(String s : typesSet) {
				approxSizeBytes += s.getBytes(CoreOperations.UTF_8).length + 1;
			}
		}
		
		if(externalFieldsSet != null) {
			result.put("external_fields", new AttributeValue().withSS(externalFieldsSet));
			approxSizeBytes += "external_fields".getBytes(CoreOperations.UTF_8).length;
			for(String s : externalFieldsSet) {
				approxSizeBytes += s.getBytes(CoreOperations.UTF_8).length + 1;
			}
		}
		
		// The estimate covers every attribute written above, including URI, vitaltype, types and
		// external_fields.
		if(approxSizeBytes > CoreOperations.MAX_ITEM_UTF8_BYTE_LENGTH_LIMIT) {
			throw new RuntimeException("Max item binary length exceeded:" + approxSizeBytes + " limit: " + CoreOperations.MAX_ITEM_UTF8_BYTE_LENGTH_LIMIT);
		}
		
		return new DynamoDBConvertedObject(result, s3Values);
		
	}

	/**
	 * Returns the S part of the attribute, or null when the key is absent or the attribute holds
	 * another kind of value.
	 */
	public static String getStringValue(Map<String, AttributeValue> m, String key) {
		
		AttributeValue attr = m.get(key);
		if(attr == null) return null;
		
		return attr.getS();
	}

	/**
	 * Returns the SS part of the attribute, or null when the key is absent or holds no string set.
	 */
	public static Collection<String> getStringsSetValue(
			Map<String, AttributeValue> m, String key) {
		
		AttributeValue attr = m.get(key);
		if(attr == null) return null;
		
		return attr.getSS();
	}
	
	/**
	 * Reads an item and resolves S3 markers into their stored text.
	 */
	public static GraphObject dynDBToGraphObject(DynamoDBDriver dydb, DynamoDBVitalSegment seg,
			Map<String, AttributeValue> attributes) {
		return dynDBToGraphObject(dydb, seg, attributes, true);
	}

	/**
	 * Rebuilds a graph object from a main-table item; vitaltype, URI and a non-empty types set are
	 * required. When both ontology IRIs are stored, it first looks for a loaded versioned domain
	 * with the same base URI and an equal version; a match yields toOldMapping, which points
	 * stored URIs at that domain and its versioned imports. Otherwise it uses the current domain
	 * and, under strict enforcement, rejects a version difference unless the backward compatible
	 * version allows it. With resolveS3 false, S3 markers are returned as they are.
	 */
	public static GraphObject dynDBToGraphObject(DynamoDBDriver dydb, DynamoDBVitalSegment seg,
			Map<String, AttributeValue> attributes, boolean resolveS3) {
		
		String vitalType = getStringValue(attributes, "vitaltype");
		
		if(vitalType == null) throw new RuntimeException("No vitaltype string attribute");
		
		String URI = getStringValue(attributes, "URI");
		
		if(URI == null) throw new RuntimeException("No URI attribute");
		
		String hasOntologyIRI = getStringValue(attributes, VitalCoreOntology.hasOntologyIRI.getURI());
		
		String hasVersionIRI = getStringValue(attributes, VitalCoreOntology.hasVersionIRI.getURI());
		
		Map<String, String> toOldMapping = null;
		
		if(hasOntologyIRI != null && hasVersionIRI != null) {
			
			DomainOntology searched = new DomainOntology(hasOntologyIRI, hasVersionIRI); 
			
			DomainOntology found = null;
			
			for(DomainOntology loaded : VitalSigns.get().getDomainList()) {

				// Only loaded domains whose URI carries a version part are candidates for the
				// mapping.
				VersionedDomain vd = VersionedDomain.analyze(loaded.getUri());
				
				if(vd.versionPart == null) continue;
				
				String vdDomainURI = vd.domainURI;
				
				if(vdDomainURI.equals(hasOntologyIRI) && searched.compareTo(loaded) == 0) {
					
					found = loaded;
					
					// Maps the versionless domain URI to the URI of the loaded versioned domain;
					// toOldVersion applies it to every class, type and property URI read below.
					toOldMapping = new HashMap<String, String>();
					toOldMapping.put(vdDomainURI, loaded.getUri());
					
					// Versioned imports of the matched domain are mapped too, so URIs from
					// imported domains resolve to the same loaded versions.
					Map<String, List<String>> o2imports = VitalSigns.get().getOntologyURI2ImportsTree();
					
					List<String> imports = o2imports.get(loaded.getUri());
					
					if(imports != null) {
						for(String imp : imports) {
							VersionedDomain ivd = VersionedDomain.analyze(imp);
							if(ivd.versionPart != null) {
								toOldMapping.put(ivd.domainURI, imp);
							}
						}						
					}
					
					break;
				}
				
			}

			// No versioned match was found, so the stored version is compared with the currently
			// loaded domain of that IRI.
			if(found == null) {
				
				found = VitalSigns.get().getDomainOntology(hasOntologyIRI);
				
				if(found != null) {
				
					int sCmp = searched.compareTo(found);
					if(sCmp != 0) {
					
						if(VitalSigns.get().getConfig().versionEnforcement == VersionEnforcement.strict) {
							
							boolean isOk = false;
							
							String bckVersionCheckMsg = "";
							
							// sCmp is non-zero here, so this branch is taken only when searched
							// compares below found; it passes only when searched does not compare
							// below the backward compatible version.
							if(sCmp < 1 && found.getBackwardCompatibleVersion() != null) {
								
								if(searched.compareTo(found.getBackwardCompatibleVersion()) < 0) {
									bckVersionCheckMsg = " nor its backward compatible version: " + found.getBackwardCompatibleVersion().toVersionString();
								} else {
									isOk = true;
								}
							}
							if(!isOk) {
								throw new RuntimeException("Strict version mode - persisted object domain " + hasOntologyIRI + " version " + searched.toVersionString() + " does not match currently loaded: " + found.toVersionString() + bckVersionCheckMsg);
							}
						}
						
					}
					
				}
				
			}
			
			// A missing domain is only logged; the class lookup below throws if vitalType is not
			// registered.
			if(found == null) {
				log.error("Domain ontology with IRI not found: " + hasOntologyIRI + ", object class (RDF): " + vitalType + ", uri: " + URI);
			}
			
		}
		
		
		vitalType = toOldVersion(vitalType, toOldMapping);
		
		Collection<String> typesSet =  getStringsSetValue(attributes, "types");

		List<String> typesList = null;
		
		if(typesSet == null || typesSet.size() < 1) throw new RuntimeException("No types attribute");
		
		// typesList starts with vitalType and adds every other stored type; if every type equals
		// vitalType, the list stays null and the types property is left unset.
		for(String t : typesSet) {
			
			t = toOldVersion(t, toOldMapping);
			
			if(t.equals(vitalType)) continue;
			
			if(typesList == null) {
				typesList = new ArrayList<String>();
				typesList.add(vitalType);
			}
			typesList.add(t);
		}
		
		ClassMetadata cm = VitalSigns.get().getClassesRegistry().getClass(vitalType);
		
		if(cm == null) throw new RuntimeException("Class not found in VitalSigns: " + vitalType);

		GraphObject graphObject = null;
		
		try {
			// The class must have an accessible no-argument constructor; any reflection failure is
			// rethrown unchecked.
			graphObject = (GraphObject) cm.getClazz().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		graphObject.setURI(URI);
		if(typesList != null) {
			graphObject.set(Property_types.class, typesList);
		}
		
		//check external properties
		Map<String, Class<? extends IProperty>> externalClasses = null;
		
		Collection<String> externalFieldsSet =  getStringsSetValue(attributes, "external_fields");
		
		if(externalFieldsSet != null) {
			
			for(String e : externalFieldsSet) {
				
				// Splits at the last ::, so a name that itself contains :: stays whole, e.g.
				// a::b::X gives name a::b and class X.
				int idx = e.lastIndexOf("::");
				
				if(idx < 0) {
					throw new RuntimeException("external_fields attribute must be a set of strings");
				}
				
				if(externalClasses == null) {
					externalClasses = new HashMap<String, Class<? extends IProperty>>();
				}
				
				String k = e.substring(0, idx);
				
				Class<? extends IProperty> clazz;
				try {
					@SuppressWarnings("unchecked")
					Class<? extends IProperty> clazz0 = (Class<? extends IProperty>) Class.forName(e.substring(idx + 2));
					clazz = clazz0;
				} catch (ClassNotFoundException e1) {
					throw new RuntimeException(e1);
				}
				
				externalClasses.put(k, clazz);

			}
			
		}
		
		for(Entry<String, AttributeValue> attr : attributes.entrySet()) {
			
			String key = attr.getKey();
			
			// Keys handled above, or used only as bookkeeping, are never turned into properties.
			if(staticAttrsSet.contains(key)) continue;
			
			AttributeValue av = attr.getValue();
			
			Class<? extends IProperty> propertyType = null;
			
			if(externalClasses != null) {
				propertyType = externalClasses.get(key);
			}
			
			PropertyMetadata pm = null;
			
			if(propertyType != null) {

				// External properties are accepted on graph container objects, or anywhere when
				// the config enables them.
				if(!(graphObject instanceof VITAL_GraphContainerObject) && !VitalSigns.get().getConfig().externalProperties) {
					throw new RuntimeException("Cannot deserialize an object with external properties - they are disabled, property: " + key);
				}
				
				
				// pm is null here, so deserializeValue skips its single or multiple consistency
				// check and accepts either form.
				Object val = deserializeValue(dydb, av, propertyType, null, resolveS3);
				
				graphObject.setProperty(key, val);
				
				continue;
				
			}
			
			String id = key;
			
			// The stored versionless key is mapped to the loaded versioned URI before the registry
			// lookup.
			id = toOldVersion(id, toOldMapping);
			
			pm = VitalSigns.get().getPropertiesRegistry().getProperty(id);
			
			if(pm == null) {
				
				if(externalClasses != null) {
					if(externalClasses.containsKey(key)) {
						continue;
					}
				}
				
				// Only lenient enforcement tolerates an unknown property, by skipping it with a
				// warning; other modes fail the whole read.
				if(VitalSigns.get().getConfig().versionEnforcement != VersionEnforcement.lenient) {
					throw new RuntimeException("Property not found : " + id + " " + graphObject.getClass().getCanonicalName());
				} else {
					log.warn("Property not found: " + id + " " + graphObject.getClass().getCanonicalName());
					continue;
				}
			}
			
			// The property's base class chooses the decoding, and pm enforces single or multiple
			// form.
			Object deserialized = deserializeValue(dydb, av, pm.getBaseClass(), pm, resolveS3);
			
			// Properties are set by their short name, while external properties keep the stored
			// key.
			graphObject.setProperty(RDFUtils.getPropertyShortName(id), deserialized);
			
		}
		
		return graphObject;
		
		
	}

	/**
	 * Decodes one attribute into a plain value or a list, chosen by the property class c and by
	 * which of S, SS, N or NS is set. Set kinds are checked before scalar kinds in each branch.
	 * When the kind expected for c is absent, control reaches the final throw.
	 */
	public static Object deserializeValue(DynamoDBDriver dydb, AttributeValue value, Class<? extends IProperty> c, PropertyMetadata pm, boolean resolveS3) {
		
		String s = value.getS();
		List<String> ss = value.getSS();
		String n = value.getN();
		List<String> ns = value.getNS();
		
		// check for consistency
		if(pm != null) {
			if(pm.isMultipleValues()) {
				if(ss == null && ns == null) {
					throw new RuntimeException("property " + pm.getURI() + " is a multivalue type but none SS or NS field is set");
				}
			} else {
				if(ss != null || ns != null) {
					throw new RuntimeException("property " + pm.getURI() + " is not a multivalue type, cannot use SS or NS field");
				}
			}
		}
		
		
		if(BooleanProperty.class.equals(c)) {
			
			if(ss != null) {
				
				List<Boolean> result = new ArrayList<Boolean>();
				for(String s1 : ss) {
					result.add(Boolean.parseBoolean(s1));
				}
				
				return result;
				
			} else if(s != null) {
				
				return Boolean.parseBoolean(s);
				
			}
			
		} else if(DateProperty.class.equals(c)) {
			
			if(ns != null) {
				
				List<Date> result = new ArrayList<Date>();
				for(String s1 : ns) {
					// e.g. N "1500000000000" becomes new Date(1500000000000L), the epoch
					// milliseconds written by both writers.
					result.add(new Date(Long.parseLong(s1)));
				}
				return result;
				
			} else if(n != null) {
				
				return new Date(Long.parseLong(n));
				
			}
			
		} else if(DoubleProperty.class.equals(c)) {

			if(ns != null) {
				
				List<Double> result = new ArrayList<Double>();
				for(String s1 : ns) {
					result.add(Double.parseDouble(s1));
				}
				return result;
				
			} else if(n != null) {
				
				return Double.parseDouble(n);
				
			}
			
		} else if(FloatProperty.class.equals(c)) {
			
			if(ns != null) {
				
				List<Float> result = new ArrayList<Float>();
				for(String s1 : ns) {
					result.add(Float.parseFloat(s1));
				}
				return result;
				
			} else if(n != null) {
				
				return Float.parseFloat(n);
				
			}
			
		} else if(GeoLocationProperty.class.equals(c)) {
			
			if(ss != null) {
				
				List<GeoLocationProperty> result = new ArrayList<GeoLocationProperty>();
				for(String s1 : ss) {
					result.add(GeoLocationProperty.fromRDFString(s1));
				}
				return result;
				
			} else if(s != null) {
				
				return GeoLocationProperty.fromRDFString(s);
				
			}
			
		} else if(IntegerProperty.class.equals(c)) {

			if(ns != null) {
				
				List<Integer> result = new ArrayList<Integer>();
				for(String s1 : ns) {
					// Integer.parseInt throws NumberFormatException for text outside int range or
					// with a decimal point.
					result.add(Integer.parseInt(s1));
				}
				return result;
				
			} else if(n != null) {
				
				return Integer.parseInt(n);
				
			}
			
		} else if(LongProperty.class.equals(c)) {

			if(ns != null) {
				
				List<Long> result = new ArrayList<Long>();
				for(String s1 : ns) {
					result.add( Long.parseLong(s1) );
				}
				return result;
				
			} else if(n != null) {
				
				return Long.parseLong(n);
				
			}
			
		} else if(OtherProperty.class.equals(c)) {
			
			if(ss != null) {
				
				List<OtherProperty> result = new ArrayList<OtherProperty>();
				for(String s1 : ss) {
					result.add(OtherProperty.fromRDFString(s1));
				}
				return result;
				
			} else if(s != null) {
				
				return OtherProperty.fromRDFString(s);
				
			}
			
		} else if(StringProperty.class.equals(c)) {
			
			if(ss != null) {
				
				// Members of a string set are returned without S3 resolution; only a single S
				// value is checked for the marker.
				List<String> result = new ArrayList<String>();
				for(String s1 : ss) {
					result.add(s1);
				}
				return result;
				
			} else if(s != null) {
				
				// A failed S3 read is thrown, so the marker string is never returned as the value.
				if(resolveS3 && s.startsWith("::S3::")) {
					try {
						s = dydb.getS3Facade().getKey(s.substring("::S3::".length()));
					} catch (Exception e) {
						throw new RuntimeException("Couldn't read S3 value: " + e.getLocalizedMessage(), e);
					}
				}
				
				return s;
				
			}
			
		} else if(TruthProperty.class.equals(c)) {

			if(ss != null) {
				
				List<Truth> result = new ArrayList<Truth>();
				for(String s1 : ss) {
					result.add(Truth.fromString(s1));
				}
				return result;
				
			} else if(s != null) {
				
				return Truth.fromString(s);
				
			}
			
		} else if(URIProperty.class.equals(c)) {

			if(ss != null) {
				
				List<URIProperty> result = new ArrayList<URIProperty>();
				for(String s1 : ss) {
					result.add( URIProperty.withString(s1) );
				}
				return result;
				
			} else if(s != null) {
				
				return URIProperty.withString(s);
				
			}
			
		} else {
		
			throw new RuntimeException("Unhanlded property class: " + c);
			
		}
		
		// Reached when c is handled but its expected kind is absent, e.g. a DateProperty attribute
		// that holds only S.
		throw new RuntimeException("Invalid " + c + " attribute type: " + value.toString());
		
	}
	
	/**
	 * Strips the version from a URI using VersionedURI; null stays null. Every name and class URI
	 * written by this class passes through here.
	 */
	public static String oldVersionFilter(String uri) {
		if(uri == null) return null;
		VersionedURI vu = VersionedURI.analyze(uri);
		return vu.versionlessURI;
	}
	
	/**
	 * Rewrites stored versionless URIs by replacing each mapped domain URI followed by '#', e.g.
	 * with D mapped to DV, D#name becomes DV#name. A URI equal to D alone, without '#', is left
	 * unchanged. A null mapping returns the URI as given.
	 */
	public static String toOldVersion(String uri, Map<String, String> toOldMapping) {
		if(uri == null) return null;
		if(toOldMapping == null) return uri;
		
		for(Entry<String, String> e : toOldMapping.entrySet()) {
			uri = uri.replace(e.getKey()+'#', e.getValue() + '#');
		}
		
		return uri;
	}
	
	
	/**
	 * Builds properties-table rows for go: one row per non-empty property, keyed by URI and Name,
	 * carrying vitaltype and the value columns. It adds a PropertiesList row that names every
	 * non-null property except vitaltype and types, including those that got no row of their own.
	 * Rows are grouped by table name.
	 */
	public static Map<String, List<WriteRequest>> graphObjectToDynDBProperties(
			GraphObject go , PropertiesTable propertiesTable) {
		
		Map<String, List<WriteRequest>> result = null;
		

		String URI = go.getURI();
		if(URI == null || URI.isEmpty()) throw new RuntimeException("No URI property");
		
		IProperty types = (IProperty) go.get(Property_types.class);
		
		if(types == null) throw new RuntimeException("No types property");
		
		DomainOntology oo = VitalSigns.get().getClassDomainOntology(go.getClass());
		if(oo == null) throw new RuntimeException("Domain ontology for class: " + go.getClass().getCanonicalName() + " not found");
		
		Set<String> propertiesList = new HashSet<String>();
		
		// The type URI is stored versionless, matching the vitaltype of the main item.
		String typeuri = VitalSigns.get().getClassesRegistry().getClassURI(go.getClass());
		if(typeuri == null) throw new RuntimeException("No type URI for class: " + go.getClass());
		
		//store the versionless type URI
		typeuri = oldVersionFilter(typeuri);
		
		for(Entry<String, IProperty> e : go.getPropertiesMap().entrySet()) {
			
			String ke = e.getKey();
			
			IProperty pv = e.getValue();
			
			if(pv == null) continue;
			
			pv = pv.unwrapped();
			
			String name = oldVersionFilter(ke);

			// The name is recorded before any skip below, so skipped long, empty or blank
			// properties still appear in PropertiesList.
			if(!propertiesUnListed.contains(name)) {
				propertiesList.add(name);
			}
			

			String valueString = null;
			
			String vallc = null;
			
			Set<String> multiValueString = null;
			Set<String> multiValueNumbers = null;
			
			String numberValueString = null;
			
			Collection<IProperty> multiValue = null;
			boolean multiValueBoolean = false;
			
			Class<? extends IProperty> clazz = null;
			
			IProperty p = pv;
			
			if(pv instanceof MultiValueProperty) {
				
				multiValue = (MultiValueProperty) pv;
				
				if(multiValue.size() == 0) {
					continue;
				}
				
				// Unlike graphObjectToDynDB, the registry's multiple-values flag is not consulted;
				// a single value is always written as a single column.
				multiValueBoolean = true;
				
				clazz = multiValue.iterator().next().getClass();
				
			} else {
				
				clazz = p.getClass();
				
				if(p instanceof StringProperty) {
					
					String vv = ((StringProperty)p).toString();
					
					// Single strings over 1024 UTF-8 bytes, the size limit of the string index's
					// range key, are not written to the properties table.
					if(vv != null && vv.getBytes(CoreOperations.UTF_8).length > CoreOperations.MAX_STRING_PROPERTY_LENGTH) {
						
						//long strings are not indexed
						
						continue;
						
					}
					
				}
				
			}
				
			if(BooleanProperty.class.equals(clazz)) {
				
				 if(multiValueBoolean) {
					 
					 multiValueString = new HashSet<String>();
					 
					 for(IProperty bb : multiValue) {
						 boolean bVal = ((BooleanProperty)  bb).booleanValue();
						 multiValueString.add(""+bVal);
					 }
					 
				 } else {
					 
					 Boolean bVal = ((BooleanProperty)  p).booleanValue();
					 valueString = "" + bVal;
					 
				 }
				
			} else if(DateProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					
					multiValueNumbers = new HashSet<String>();
					
					for(IProperty dd : multiValue) {
						long v = ((DateProperty) dd).getTime();
						multiValueNumbers.add(""+v);
					}
				} else {
					
					numberValueString = "" + ((DateProperty) p).getTime();
					
				}
				
			} else if(DoubleProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					
					multiValueNumbers = new HashSet<String>();
					
					for(IProperty vv : multiValue) {
						double val = ((DoubleProperty) vv).doubleValue();
						multiValueNumbers.add(""+val);
					}
					
				} else {

					numberValueString = "" + ((DoubleProperty) p).doubleValue();
					
				}
				
				
			} else if(FloatProperty.class.equals(clazz)) {
				
				if(multiValueBoolean){
					multiValueNumbers = new HashSet<String>();
					for(IProperty vv : multiValue) {
						float val = ((FloatProperty)vv).floatValue();
						multiValueNumbers.add(""+val);
					}
				} else {
					numberValueString = "" + ((FloatProperty) p).floatValue();
				}
				
				
			} else if(GeoLocationProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					
					multiValueString = new HashSet<String>();
					for(IProperty glpv : multiValue) {
						String val = ((GeoLocationProperty)glpv).toRDFValue();
						multiValueString.add(val);
					}
					
				} else {
					valueString = ((GeoLocationProperty)p).toRDFValue();
				}
				
			} else if(IntegerProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					multiValueNumbers = new HashSet<String>();
					for(IProperty vv : multiValue) {
						int val = ((IntegerProperty)vv).intValue();
						multiValueNumbers.add(""+val);
					}
					
				} else {
					
					numberValueString = "" + ((IntegerProperty) p).intValue();
					
				}
				
				
			} else if(LongProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					multiValueNumbers = new HashSet<String>();
					for(IProperty vv : multiValue) {
						long val = ((LongProperty)vv).longValue();
						multiValueNumbers.add(""+val);
					}
					
				} else {
					
					numberValueString = "" + ((LongProperty) p).longValue();
					
				}
				
			} else if(OtherProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					
					multiValueString = new HashSet<String>();
					for(IProperty vv : multiValue){
						String val = ((OtherProperty)vv).toRDFString();
						multiValueString.add(val);
					}
					
				} else {
					
					valueString = ((OtherProperty) p).toRDFString();
					
				}
				
				
			} else if(StringProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					
					multiValueString = new HashSet<String>();
					for(IProperty vv : multiValue) {
						String val = ((StringProperty)vv).toString();
						multiValueString.add(val);
					}
					
				} else {
					
					valueString = ((StringProperty) p).toString();
					// A lower-cased copy is kept only for single strings; it uses the default
					// locale of String.toLowerCase.
					vallc = valueString.toLowerCase();
					
				}
				
				
				
			} else if(TruthProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					
					multiValueString = new HashSet<String>();
					
					for(IProperty vv : multiValue) {
						// Truth values are stored by enum name here.
						String val = ((TruthProperty)vv).getTruth().name();
						multiValueString.add(val);
					}
					
					
				} else {
					
					valueString = ((TruthProperty)p).getTruth().name();
					
				}
				
			} else if(URIProperty.class.equals(clazz)) {
				
				if(multiValueBoolean) {
					
					multiValueString = new HashSet<String>();
					
					for(IProperty vv : multiValue) {
						String val = ((URIProperty)vv).get();
						multiValueString.add(val);
					}
					
					
				} else {
					valueString = ((URIProperty)p).get();
				}
				
				
			} else {
				throw new RuntimeException("Unhandled property type: " + clazz);
			}
			
			
			String propertyTable = propertiesTable.getTable();
			
			Map<String, AttributeValue> attrs = new HashMap<String, AttributeValue>();
			
			attrs.put("URI", new AttributeValue().withS(URI));
			attrs.put("Name", new AttributeValue().withS(name));
			
			attrs.put("vitaltype", new AttributeValue().withS(typeuri) );
			
			// Multivalue rows also get a placeholder, "_" in StringValue or 0 in NumberValue, so
			// every row carries one of those scalar columns; the real values sit in the multivalue
			// column.
			if(multiValueString != null) {

				attrs.put("StringMultivalues", new AttributeValue().withSS(multiValueString));
				
				attrs.put("StringValue", new AttributeValue().withS( "_" ));
				
			} else if(multiValueNumbers != null) {
				
				attrs.put("NumberMultivalues", new AttributeValue().withSS(multiValueNumbers));
				
				attrs.put("NumberValue", new AttributeValue().withN( "0" ));
				
			} else if(valueString != null) {
				
				// An empty single string produces no row, although its name is already in
				// PropertiesList.
				if(valueString.isEmpty()) continue;
				
				attrs.put("StringValue", new AttributeValue().withS(valueString));
				
				if(vallc != null) {
					attrs.put("StringLowerCaseValue", new AttributeValue().withS(vallc));
				}
				
				
			} else {

				// Reaching here without a number means a branch above set none of the value
				// holders.
				if(numberValueString == null) {
					throw new RuntimeException("internal error - value not converted: " + p);
				} else {
					attrs.put("NumberValue", new AttributeValue().withN(numberValueString) );
				}

				
			}
		
			if(result == null) {
				result = new HashMap<String, List<WriteRequest>>();
			}
			
			// Requests are grouped by table name, so all rows from this call land in one list
			// under propertiesTable.getTable().
			List<WriteRequest> l = result.get(propertyTable);
			
			if(l == null) {
				l = new ArrayList<WriteRequest>();
				result.put(propertyTable, l);
			}
			
			l.add(new WriteRequest().withPutRequest(new PutRequest().withItem(attrs)));
			
		}
		
		//add special 'PropertiesList' property
		
		
		if(propertiesList.size() > 0) {

			if(result == null) {
				result = new HashMap<String, List<WriteRequest>>();
			}
			
			String propertyTable = propertiesTable.getTable();
			
			List<WriteRequest> l = result.get(propertyTable);
			
			if(l == null) {
				l = new ArrayList<WriteRequest>();
				result.put(propertyTable, l);
			}
			
			Map<String, AttributeValue> attrs = new HashMap<String, AttributeValue>();
			
			attrs.put("URI", new AttributeValue().withS(URI));
			attrs.put("Name", new AttributeValue().withS("PropertiesList"));
			
			attrs.put("StringMultivalues", new AttributeValue().withSS(propertiesList));
			attrs.put("StringValue", new AttributeValue().withS( "_" ));
			
			attrs.put("vitaltype", new AttributeValue().withS(typeuri));
			
			l.add(new WriteRequest().withPutRequest(new PutRequest().withItem(attrs)));
		}
		
		
		
		// Collections.emptyMap is immutable, so callers must not add to the map returned when no
		// rows were built.
		if(result == null) return Collections.emptyMap();
		
		return result;
		
	}

	/**
	 * Reports whether a property's base class is indexed as a string (true) or as a number
	 * (false), e.g. DateProperty gives false and TruthProperty gives true. Any other base class
	 * throws.
	 */
	public static boolean isStringNotNumberProperty(PropertyMetadata pm) {
		Class<? extends IProperty> baseClass = pm.getBaseClass();
		
		if(stringProperties.contains(baseClass)) return true;
		if(numberProperties.contains(baseClass)) return false;
		
		throw new RuntimeException("Property " + pm.getURI() + " is not mapped to a string nor number index, base type " + baseClass.getCanonicalName());
	}

}
