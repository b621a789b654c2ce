/*
 * Decides in memory whether a graph object satisfies a criteria tree; each instance holds one tree
 * and a driver. The public accept walks and/or containers recursively and hands each leaf to the
 * criterion overload. That overload matches type criteria by class and compares property criteria
 * against the object's raw property values. Resolved property metadata and compiled patterns are
 * cached per criterion in plain hash maps, so repeated calls skip the registry lookup and
 * Pattern.compile.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.vitalservice.query.QueryContainerType;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQueryElement;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator;
import ai.vital.vitalservice.query.VitalGraphQueryTypeCriterion;
import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;
import ai.vital.vitalsigns.properties.PropertyMetadata;

import groovy.lang.GString;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GraphObjectConstraintFilter {
	
	/**
	 * Filled on first use of a criterion, so lookups depend on the criterion's equals and
	 * hashCode.
	 */
	private Map<VitalGraphQueryPropertyCriterion, List<PropertyMetadata>> cachedProperties = 
		new HashMap<VitalGraphQueryPropertyCriterion, List<PropertyMetadata>>();
	
	private Map<VitalGraphQueryPropertyCriterion, Pattern> cachedRegex = new HashMap<VitalGraphQueryPropertyCriterion, Pattern>();
	
	private VitalGraphCriteriaContainer container;
	
	private DynamoDBDriver driver;
	
	public GraphObjectConstraintFilter(DynamoDBDriver driver, VitalGraphCriteriaContainer container) {
		super();
		this.driver = driver;
		this.container = container;
	}

	public boolean accept(GraphObject go) {
		return accept(this.container, go);
	}
	
	private boolean accept(VitalGraphCriteriaContainer cc, GraphObject go) {
		
		// An and container starts true and returns false at the first failing element. An or
		// container starts false, evaluates every element and ends true if any passed. So an empty
		// and container accepts and an empty or container rejects.
		boolean and = cc.getType() == QueryContainerType.and;
		boolean accept = and;
		
		for( VitalGraphQueryElement e : cc ) {
			
			// Elements of any other kind count as false.
			boolean s = false;
			if(e instanceof VitalGraphCriteriaContainer) {
				s = accept((VitalGraphCriteriaContainer)e, go);
			} else if(e instanceof VitalGraphQueryPropertyCriterion) {
				s = accept((VitalGraphQueryPropertyCriterion) e, go);
			}
			
			accept = and ? accept && s : accept || s;
			
			if(and) {
				if(!s) {
					return false;
				}
			}
			
		}
		
			
		return accept;
		
	}


	/**
	 * isNegative inverts the final answer for type and property criteria alike.
	 */
	public boolean accept(VitalGraphQueryPropertyCriterion criterion, GraphObject go) {
		
		boolean accept = false;
		
		if(criterion instanceof VitalGraphQueryTypeCriterion) {
			
			VitalGraphQueryTypeCriterion typeCriterion = (VitalGraphQueryTypeCriterion) criterion;
			
			Class<? extends Object> type = typeCriterion.getType();
			
			// With expansion a subclass of the type matches; without it the object's class must
			// equal the type exactly.
			boolean expand = typeCriterion.isExpandTypes();
			
			if(expand) {
				accept = type.isAssignableFrom(go.getClass());
			} else {
				accept = type.equals(go.getClass());
			}
			
		} else {
			
			List<PropertyMetadata> properties = cachedProperties.get(criterion);
			
			String propertyURI = criterion.getPropertyURI();
			
			// The literal "URI" is mapped to the core ontology's URI property before lookup and
			// caching.
			if("URI".equals(propertyURI)) {
				propertyURI = VitalCoreOntology.URIProp.getURI();
			}
			
			// An unknown property throws. With isExpandProperty set, the registry's sub-properties
			// are tested in place of the single property.
			if(properties == null) {
				
				PropertyMetadata p = VitalSigns.get().getPropertiesRegistry().getProperty(propertyURI);
				if(p == null) {
					throw new RuntimeException("Property not found: " + propertyURI);
				}
				if(criterion.isExpandProperty()) {
					properties = VitalSigns.get().getPropertiesRegistry().getSubProperties(p , true);
				} else {
					properties = Arrays.asList(p);
				}
				
				cachedProperties.put(criterion, properties);
				
			}
			
			
			
			Map<String, IProperty> propertiesMap = go.getPropertiesMap();
			
			Comparator comparator = criterion.getComparator();
			
			Object criterionValue = criterion.getValue();
			
			// A null value is allowed only for EXISTS and NOT_EXISTS, and a value wrapped in
			// IProperty is compared by its raw value.
			if(criterionValue == null) {
				if(comparator != Comparator.EXISTS && comparator != Comparator.NOT_EXISTS) {
					throw new RuntimeException("contraint value is required if comparator different than EXISTS/NOT_EXISTS");
				}
			} else {
				
				if(criterionValue instanceof IProperty) {
					
					criterionValue = ((IProperty)criterionValue).rawValue();
					
				}
				
			}
			
			
			// The first property that passes decides, so accept is false whenever the next one is
			// tested. A branch that leaves it unset keeps that false.
			for( PropertyMetadata pm : properties ) {
				
				String pu = pm.getURI();
				
				// Each candidate is looked up by URI in the object's own map. An absent property
				// yields a null value, which each comparator below handles in its own way.
				IProperty iProperty = propertiesMap.get(pu);
				
				if(iProperty != null) {
					iProperty = iProperty.unwrapped();
				}
				
				Object propertyValue = iProperty != null ? iProperty.rawValue() : null;
				
				if(iProperty instanceof StringProperty && propertyValue != null) {
					
					String s = (String) propertyValue;
					
					// A value starting with "::S3::" is resolved and written back onto the object, and
					// the comparisons below use the resolved value. A failed lookup is thrown.
					if(s.startsWith("::S3::")) {
						
						try {
							String s3Value = driver.getS3Facade().getKey(s.substring("::S3::".length()));
							go.setProperty(pm.getShortName(), s3Value);
							propertyValue = s3Value;
						} catch (Exception e) {
							throw new RuntimeException("Couldn't read S3 value: " + e.getLocalizedMessage(), e);
						}
						
					}
					
				}
				
				if(comparator == Comparator.CONTAINS || comparator == Comparator.NOT_CONTAINS) {
						
					// A missing property satisfies NOT_CONTAINS and fails CONTAINS; a present one
					// must be a collection.
					if(propertyValue == null) {
						
						if(comparator == Comparator.NOT_CONTAINS) {
							accept = true;
						}
						
					} else {
						
						if(propertyValue instanceof Collection) {
							
							Collection c = (Collection)propertyValue;
							
							accept = comparator == Comparator.CONTAINS ? c.contains(criterionValue) : !c.contains(criterionValue);
							
						} else {
							
							throw new RuntimeException("Property value is not a collection: " + pu);
							
						}
						
					}
					
				} else if(comparator == Comparator.CONTAINS_CASE_INSENSITIVE || comparator == Comparator.CONTAINS_CASE_SENSITIVE 
						|| comparator == Comparator.EQ_CASE_INSENSITIVE
						|| comparator == Comparator.REGEXP 
						|| comparator == Comparator.REGEXP_CASE_SENSITIVE) {
					
					// The criterion must be a String and the property a String or GString, or the
					// call throws. A null property leaves accept false.
					if(!(criterionValue instanceof String)) {
						throw new RuntimeException("Criterion value with comparator: " + comparator + " must be a string");
					}
					
					if(propertyValue != null) {
					
						if(propertyValue instanceof String) {
							
							
						} else if(propertyValue instanceof GString) {
							
							
						} else {
							
							throw new RuntimeException("Cannot test comparator " + comparator + " against a non-string property");
							
						}
						
						String cv = (String) criterionValue;
						String pvs = propertyValue.toString();
						
						if(comparator == Comparator.CONTAINS_CASE_INSENSITIVE) {
							accept = pvs.toLowerCase().contains(cv.toLowerCase());
						} else if(comparator == Comparator.CONTAINS_CASE_SENSITIVE) {
							accept = pvs.contains(cv);
						} else if(comparator == Comparator.EQ_CASE_INSENSITIVE) {
							accept = pvs.toLowerCase().equals(cv.toLowerCase());
						} else if(comparator == Comparator.REGEXP || comparator == Comparator.REGEXP_CASE_SENSITIVE) {
							
							// REGEXP compiles case-insensitively and REGEXP_CASE_SENSITIVE
							// compiles without flags. matches() needs the whole value to match, so
							// the pattern "ab" fails on "xaby".
							Pattern compiled = cachedRegex.get(criterion);
							
							if(compiled == null) {
								if(comparator == Comparator.REGEXP) {
									compiled = Pattern.compile(cv, Pattern.CASE_INSENSITIVE);
								} else {
									compiled = Pattern.compile(cv);
								}
								cachedRegex.put(criterion, compiled);
								
							}
							
							Matcher matcher = compiled.matcher(pvs);
							
							accept = matcher.matches();
							
							
						}
						
					}
					
				} else if(comparator == Comparator.EQ || comparator == Comparator.NE) {
				
					// A missing property fails EQ and, after the inversion below, passes NE.
					if(propertyValue != null) {
						
						accept = propertyValue.equals(criterionValue);
						
					}
					
					if(comparator == Comparator.NE) {
						accept = !accept;
					}
					
				} else if(comparator == Comparator.EXISTS) {
					
					accept = propertyValue != null;
					
				} else if(comparator == Comparator.NOT_EXISTS) {
					
					accept = propertyValue == null;
					
				} else if(comparator == Comparator.ONE_OF || comparator == Comparator.NONE_OF) {
					
					if(!(criterionValue instanceof Collection)) {
						throw new RuntimeException("ONE_OF/NONE_OF criterion value must be a collection");
					}
					
					// A missing property fails ONE_OF and passes NONE_OF, and a multivalue
					// property throws. Otherwise each element is unwrapped from IProperty and
					// compared, stopping at the first equal one.
					if(propertyValue != null) {
					
						if(propertyValue instanceof Collection) {
							
							throw new RuntimeException("Cannot test ONE_OF/NONE_OF criterion against a multivalue property");
							
						} else {
						
							Collection cvv = (Collection) criterionValue;
							
							for(Object cvvv : cvv) {
								
								if(cvvv instanceof IProperty) {
									cvvv = ((IProperty)cvvv).rawValue();
								}
								
								accept = propertyValue.equals(cvvv);
								
								if(accept) {
									break;
								}
								
							}
						
						}
						
					}
					
					if(comparator == Comparator.NONE_OF) {
						accept = !accept;
					}
					
				} else if(comparator == Comparator.GE || comparator == Comparator.GT || comparator == Comparator.LE || comparator == Comparator.LT) {
					
					//value, date -  and - any number vs. any number (int, long, float, double, BigDecimal, BigInteger)
					if(propertyValue != null) {
						
						// v1 holds the criterion and v2 the property, both as doubles: dates as
						// epoch milliseconds, numbers through doubleValue. For GT with a property
						// of 5 and a criterion of 3, 5 > 3 accepts. A null property leaves accept
						// false.
						double v1 = 0;
						double v2 = 0;
						
						if(propertyValue instanceof Date) {
							
							if(!(criterionValue instanceof Date)) {
								throw new RuntimeException("Expected criterion value to be a date object");
							}
							
							v1 = ((Date)criterionValue).getTime();
							
							v2 = ((Date)propertyValue).getTime();
							
						} else if(propertyValue instanceof Number) {
							
							if(!(criterionValue instanceof Number)) {
								throw new RuntimeException("Expected criterion value to be a number object");
							}
							
							v1 = ((Number)criterionValue).doubleValue();
							
							v2 = ((Number)propertyValue).doubleValue();
							
						} else {
							throw new RuntimeException("Criterion with comparator " + comparator + " may only be tested against number/date property");
						}
						
						switch (comparator) {
						case GE:
							accept = v2 >= v1;
							break;
						case GT:
							accept = v2 > v1;
							break;
						case LE:
							accept = v2 <= v1;
							break;
						case LT:
							accept = v2 < v1;
							break;
							default:
								throw new RuntimeException("Unhandled range comparator: " + comparator);
						}
						
					}
					
				} else {
					
					throw new RuntimeException("Unhandled comparator: " + comparator);
					
				}
				
				// With expanded properties the criterion passes if any one of them passes. So
				// NOT_EXISTS holds when at least one sub-property is absent, and NE holds when any
				// one differs.
				if(accept) break;
				
			}			
			
		}
			
		
		if(criterion.isNegative()) {
			return !accept;
		} else {
			return accept;
		}
		
	}
	


}
