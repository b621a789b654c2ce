/*
 * Checks cheaply whether an AND container can match anything, before a full query runs. Each
 * usable property criterion becomes a DynamoDB Query with limit 1 on the string or number index of
 * each properties table, and the tables are tried in order until one returns a row. The method
 * returns false as soon as one criterion finds no row in any table, and true otherwise. A non-AND
 * container, or one with fewer than two property criteria, also returns true. When stats is given,
 * the time of each probe is added to it.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.core.PropertiesTable;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.query.QueryContainerType;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.QueryTime;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQueryElement;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator;
import ai.vital.vitalservice.query.VitalGraphQueryTypeCriterion;
import ai.vital.vitalsigns.datatype.Truth;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ANDConstraintProbing {

	private final static Logger log = LoggerFactory.getLogger(ANDConstraintProbing.class);
	
	public static boolean probeContainer(DynamoDBDriver driver, DynamoDBVitalSegment segment, VitalGraphCriteriaContainer container, QueryStats stats) {
		

		// Only AND containers are probed; true means the container is not ruled out.
		if(container.getType() != QueryContainerType.and) return true;
		
		List<VitalGraphQueryPropertyCriterion> criteria = new ArrayList<VitalGraphQueryPropertyCriterion>();
		
		// Counts every property criterion, including those skipped below, so the threshold check
		// further on uses the total. One EQ criterion plus one negated criterion gives pSize 2 and
		// probes only the EQ.
		int pSize = 0;
		
		for(VitalGraphQueryElement e : container) {
			if(e instanceof VitalGraphQueryPropertyCriterion) {
				VitalGraphQueryPropertyCriterion pc = (VitalGraphQueryPropertyCriterion) e;
				pSize++;
				
				//skip expand, negation and !=
				if(pc instanceof VitalGraphQueryTypeCriterion) {
					if(((VitalGraphQueryTypeCriterion) e).isExpandTypes() ) continue;
				} else {
					if(pc.isExpandProperty()) continue;
				}
				if(pc.isNegative()) continue;
				if(Comparator.NE == pc.getComparator()) continue;
				// Criteria whose value is a collection are not probed.
				if(pc.getValue() instanceof Collection<?>) continue;
				// The extra comparator filter applies only to criteria of exactly the base class;
				// subclasses such as type criteria skip it.
				if(pc.getClass().equals(VitalGraphQueryPropertyCriterion.class)) {
					Comparator c = pc.getComparator();
					if(c == Comparator.NE || c == Comparator.NONE_OF || c == Comparator.NOT_CONTAINS || c == Comparator.NOT_EXISTS) continue;
				}
				
				criteria.add(pc);
				
			}
		}
		
		// With fewer than two property criteria no probe is sent.
		if(pSize < 2) return true;
		
		int nCounter = 0;
		
		//for every atom get the index name and execute query with limit 1
		for(VitalGraphQueryPropertyCriterion c : criteria) {
			
			String propertyUri = c.getPropertyURI();
			
			// Type criteria are probed against the vitaltype property, and the "URI"
			// pseudo-property is mapped to URIProp's URI.
			if(c instanceof VitalGraphQueryTypeCriterion) {
				propertyUri = VitalCoreOntology.vitaltype.getURI();
			} else {
				if(propertyUri == null || propertyUri.isEmpty()) throw new RuntimeException("No property URI in property constraint!");
				if(propertyUri.equals("URI")) propertyUri = VitalCoreOntology.URIProp.getURI();
			}
			
			boolean hit = false;
			
			// The value conversion below runs again for each table; the first table that returns a
			// row ends the loop for this criterion.
			for(PropertiesTable pt : CoreUtils.getAvailablePropertiesTables(driver, segment)) {
				
				String stringValue = null;
				
				Object value = c.getValue();
				Comparator comparator = c.getComparator();
				
				boolean isString = true;
				
				if(value == null) {
					if(comparator != Comparator.EXISTS && comparator != Comparator.NOT_EXISTS) throw new RuntimeException("Null property constraint value");
				} else {
					if(value instanceof String) {
						stringValue = (String) value;
					} else if(value instanceof URIProperty) {
						stringValue = ((URIProperty) value).get();
					} else if(value instanceof Boolean || value instanceof Truth) {
						
						stringValue = value.toString();
						
					} else if(value instanceof Date) {
						
						// Dates are sent as epoch milliseconds through the numbers index: a Date
						// 1500 ms after the epoch becomes the number "1500".
						isString = false;
						stringValue = "" + ((Date) value).getTime();
						
					} else if(value instanceof Number) {
						
						isString = false;
						stringValue = value.toString();
						
					} else {
						throw new RuntimeException("Unsupported constraint value type: " + value.getClass().getCanonicalName());
					}
				}
				
				
				
				
				// Strings, URIs, Booleans and Truth values use the strings index, while Dates and
				// Numbers use the numbers index.
				String indexName = isString ? pt.getStringsIndex() : pt.getNumbersIndex();
				
				
				
				
				// Only whether some row exists matters, so only URI is projected and the read is
				// eventually consistent.
				QueryRequest s = new QueryRequest().withProjectionExpression("URI").withConsistentRead(false);
				
				
				s.setTableName(pt.getTable());
				
				s.setLimit(1);
				
				String attribute = propertyUri;
				
				String attributeName = null;
				
				// CONTAINS adds no value condition, so the probe only checks that the index has
				// any row for the property name.
				if(comparator == Comparator.CONTAINS || comparator == Comparator.NOT_CONTAINS) {
					
					if(comparator == Comparator.CONTAINS) {
						
						//just probe the index
						
					} else {
						throw new RuntimeException("Shouldn't be tested: " + comparator);
					}
					
				} else if(comparator == Comparator.EQ) {
					
					AttributeValue av = new AttributeValue();
					
					// EQ matches the exact value on StringValue or NumberValue, together with the
					// Name condition added after the branches.
					attributeName = isString ? "StringValue" : "NumberValue";
					
					if(isString) {
						av.withS(stringValue);
					} else {
						av.withN(stringValue);
					}
					
					s.addKeyConditionsEntry(attributeName, new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(av));
					
				} else if( comparator == Comparator.NE
						) {
					throw new RuntimeException("Shouldn't be tested: " + comparator);
					
				} else if(comparator == Comparator.EQ_CASE_INSENSITIVE || comparator == Comparator.CONTAINS_CASE_INSENSITIVE || comparator == Comparator.CONTAINS_CASE_SENSITIVE) {
					
					// These string comparators cannot be expressed as key conditions, so they
					// probe only that the property name is present.
					if(!isString) throw new RuntimeException("Cannot use " + comparator + " for non-numeric values");
					//just probe the index
					
				} else if(comparator == Comparator.EXISTS || comparator == Comparator.NOT_EXISTS) {
					
					if(comparator != Comparator.EXISTS) {
						throw new RuntimeException("Shouldn't be tested: " + comparator);
					}
					
					// Probes the "PropertiesList" rows that the EXISTS query reads. The property's
					// own rows may be missing from the strings index (numbers, strings kept in S3).
					attribute = "PropertiesList";
					
				} else if(comparator == Comparator.GE || comparator == Comparator.GT || comparator == Comparator.LE || comparator == Comparator.LT) {
					
					//must have number value
					if(!isString) {
						//ok , just probing the index
					} else {
						throw new RuntimeException("Comparator " + comparator + " may be only used for numeric values");
					}
					
					
					ComparisonOperator op  = null;
					
					switch(comparator) {
					case GE:
						op = ComparisonOperator.GE;
						break;
					case GT:
						op = ComparisonOperator.GT;
						break;
					case LE:
						op = ComparisonOperator.LE;
						break;
					case LT:
						op = ComparisonOperator.LT;
						break;
					default:
						throw new RuntimeException("Unexpected comparator: " + comparator);
					}
					
					// Range comparators map directly to the DynamoDB operators on NumberValue: GT
					// 5 becomes NumberValue GT "5".
					s.addKeyConditionsEntry("NumberValue", new Condition().withComparisonOperator(op).withAttributeValueList(new AttributeValue().withN(stringValue)));
					
					
				} else if(comparator == VitalGraphQueryPropertyCriterion.Comparator.REGEXP || 
						comparator == VitalGraphQueryPropertyCriterion.Comparator.REGEXP_CASE_SENSITIVE ) {
					
					//regexp not supported
					throw new RuntimeException("Unsupported comparator: " + comparator);
					
				} else {
					throw new RuntimeException("Unhanlded comparator: " + comparator);
				}
				
				// Every probe needs Name to equal the property URI, or "PropertiesList" for
				// EXISTS, alongside any value condition set above.
				s.addKeyConditionsEntry("Name", new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withS(attribute)));
				
				s.withIndexName(indexName);
				
				long t1 = System.currentTimeMillis();
					
				if(log.isInfoEnabled()) log.info("DynamoDB select probe query #{}: {}", nCounter, s); 
				
				// Client exceptions are not caught, so a failed probe ends the whole call.
				QueryResult result = driver.getClient().query(s);
	
				if(log.isInfoEnabled()) log.info("DynamoDB query #{} results: {}, {}ms", nCounter, result.getItems().size(), System.currentTimeMillis() - t1);
				

				
				// stats is optional. Probing time is always added when stats is present, but a
				// per-request record is added only when stats keeps a query-times list.
				if(stats != null) {
					long responseTime = stats.addProbingTimeFrom(t1);
					if(stats.getQueriesTimes() != null) {
						stats.getQueriesTimes().add(new QueryTime("probing request", s.toString(), responseTime));
					}
				}
				
				

				// A criterion is probed in the next table only while no table had a hit.
				if(result.getItems().size() < 1) {
					
					log.info("Probe test {} returned 0 results", nCounter);
					
					continue;
					
				}
				
				
				// nCounter counts hits only, so the number in the log lines goes up only after a
				// probe that returned a row.
				nCounter++;
				
				hit = true;
				
				break;
			}
			
			// A criterion with no hit in any table ends all probing at once with false; the
			// remaining criteria are not queried.
			if(!hit) return false;
					
				
	
		}
		
		return true;
	}
	
}
