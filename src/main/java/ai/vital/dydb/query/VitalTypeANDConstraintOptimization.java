/*
 * Builds a filter expression on the "vitaltype" attribute for the type criteria of an AND
 * container that mixes type constraints with other property constraints.
 * isVitalTypePropertyANDContainer recognises such flat containers, and createFilterExpression
 * turns each type criterion into a class URI equality or inequality group, joining the criteria
 * with AND. Other property criteria in the container contribute nothing to this expression. Value
 * placeholders are numbered from the size of the values map, so they run ":val0", ":val1" across
 * all criteria.
 */
package ai.vital.dydb.query;

import ai.vital.vitalservice.query.QueryContainerType;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQueryElement;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator;
import ai.vital.vitalservice.query.VitalGraphQueryTypeCriterion;
import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.classes.ClassMetadata;
import ai.vital.vitalsigns.model.GraphObject;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds vitaltype filter expressions for AND containers that combine
 * type constraints with other property constraints.
 */
public class VitalTypeANDConstraintOptimization {

	/*
	 * check if the container is one which has VitalType constraint with AND and other constraints with AND as well 
	 */
	static boolean isVitalTypePropertyANDContainer(VitalGraphCriteriaContainer container) {

		// The type check must come before the property check, since type criteria are handled as
		// property criteria elsewhere in the query code.
		if(container.getType() != QueryContainerType.and) return false;
		
		boolean vt = false;
		boolean others = false;
		for(Iterator<VitalGraphQueryElement> iter = container.iterator(); iter.hasNext();) {
			VitalGraphQueryElement element = iter.next();
			if(element instanceof VitalGraphQueryTypeCriterion) {
				vt = true;
			} else if (element instanceof VitalGraphQueryPropertyCriterion) {
				others = true;
			} else if (element instanceof VitalGraphCriteriaContainer) {
				//we don't support these here
				return false;
			} else {
				throw new RuntimeException("Unexpected query element type: " + element);
			}
		}
		
		// Both kinds must be present: a container of only type criteria, or only property
		// criteria, does not qualify.
		return vt && others;
		
	}
	
	/**
	 * The returned names map stays empty because "vitaltype" is written directly into the
	 * expression text without a placeholder.
	 */
	public static VitalTypeANDFilterExpressionResponse createFilterExpression(VitalGraphCriteriaContainer container) {
		
		
		boolean first = true; // no AND separator before the first type criterion
		StringBuilder sb = new StringBuilder();
		
		Map<String, String> expressionAttributeNames = new HashMap<String, String>();
		Map<String, AttributeValue> expressionAttributeValues = new HashMap<String, AttributeValue>();
		
		List<VitalGraphQueryTypeCriterion> types = new ArrayList<VitalGraphQueryTypeCriterion>();
		
		Iterator<VitalGraphQueryElement> iter = container.iterator();
		for(; iter.hasNext();) {
			
			VitalGraphQueryElement element = iter.next();
			
			if(element instanceof VitalGraphQueryTypeCriterion) {
				types.add( (VitalGraphQueryTypeCriterion) element);
			} else if (element instanceof VitalGraphQueryPropertyCriterion) {
				//ignore
			} else {
				throw new RuntimeException("Unexpected element here: " + element);
			}
			
		}
		
		for(VitalGraphQueryTypeCriterion tc : types) {
		
			if(!first) {
				 sb.append("AND\n");
			} else {
				first = false;
			}
			
			// NE and NONE_OF exclude the listed types; every other comparator is treated as
			// membership.
			boolean not = tc.getComparator() == Comparator.NE ||
					tc.getComparator() == Comparator.NONE_OF;
			
			List<String> typesURIs = new ArrayList<String>();
			
			Object tcValue = tc.getValue();
			
			// A list value is taken as the class URIs themselves, skipping class lookup and
			// subclass expansion.
			if(tcValue instanceof List) {
				typesURIs = ((List<String>)tcValue);
			} else {
			
				List<ClassMetadata> classes = new ArrayList<ClassMetadata>();
				
				Class<? extends GraphObject> type = tc.getType();
				if(type == null) {
					throw new RuntimeException("No class set in type criterion" + tc);
				}
				ClassMetadata cm = VitalSigns.get().getClassesRegistry().getClassMetadata(type);
				if(cm == null) {
					throw new RuntimeException("Class metadata not found for type: " + type.getCanonicalName());
				}
				
				
				// With expansion on, the registry's subclass list for the class replaces the
				// single class URI.
				if(tc.isExpandTypes()) {
					classes = VitalSigns.get().getClassesRegistry().getSubclasses(cm, true);
				} else {
					classes.add(cm);
				}
				
				for(ClassMetadata c : classes) {
					
					typesURIs.add(c.getURI());
					
				}
			
			}
			
			
			// Positive matches on several URIs are ORed inside parentheses, e.g. "( vitaltype =
			// :val0 OR vitaltype = :val1 )", so the OR group binds correctly against the AND
			// between criteria; negated ones become "vitaltype <> :val0 AND vitaltype <> :val1"
			// and need no parentheses.
			if(typesURIs.size() > 1 && !not) {
				sb.append("( ");
			}

			for(int i = 0; i < typesURIs.size(); i++) {
										
				String cURI = typesURIs.get(i);
				
				if(i > 0) {
					sb.append(not ? " AND " : " OR ");
				}
				
				// Deriving the key from the map size continues the numbering from earlier
				// criteria, so placeholders never collide within one expression.
				String n = ":val" + expressionAttributeValues.size();
				sb.append("vitaltype"  + ( not ? " <> " : " = ") + n);
				expressionAttributeValues.put(n, new AttributeValue().withS(cURI));
				
			}
			
			if(typesURIs.size() > 1 && !not) {
				sb.append(" )");
			}
			
			sb.append("\n");
		}
		
		return new VitalTypeANDFilterExpressionResponse(sb.toString(), expressionAttributeNames, expressionAttributeValues); 
		
	}
	
	
	public static class VitalTypeANDFilterExpressionResponse {
		
		public String expression;
		public Map<String, String>expressionAttributeNames;
		public Map<String, AttributeValue>expressionAttributeValues;
		
		public VitalTypeANDFilterExpressionResponse(String expression, Map<String, String> expressionAttributeNames, Map<String, AttributeValue> expressionAttributeValues) {
			super();
			this.expression = expression;
			this.expressionAttributeNames = expressionAttributeNames;
			this.expressionAttributeValues = expressionAttributeValues;
		}
		
	}
	
}
