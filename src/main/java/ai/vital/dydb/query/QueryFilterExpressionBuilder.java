/*
 * Turns a tree of graph query criteria into the text, name placeholders and value placeholders of
 * a DynamoDB filter expression. toFilterExpression walks the tree from the top container,
 * processContainer recursing through nested containers and processCriterion writing one line per
 * leaf criterion. All of them append to one shared StringBuilder and two placeholder maps, with
 * counters numbering the "#nameN" and ":valN" keys. The first result is cached, so each builder
 * serves a single tree.
 */
package ai.vital.dydb.query;

import ai.vital.vitalservice.query.QueryContainerType;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQueryElement;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator;
import ai.vital.vitalservice.query.VitalGraphQueryTypeCriterion;
import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.datatype.Truth;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QueryFilterExpressionBuilder {

	/**
	 * Accumulates the expression text across the whole recursive walk; it is never reset, which is
	 * why the response is built only once.
	 */
	private StringBuilder sb = new StringBuilder();
	
	private VitalGraphCriteriaContainer topContainer;

	private QueryFilterExpressionResponse response;

	/**
	 * Maps each ":valN" placeholder to its typed DynamoDB value; keys are numbered from
	 * attributeValuesCounter in the order criteria are visited.
	 */
	private Map<String, AttributeValue>expressionAttributeValues = new HashMap<String, AttributeValue>();
	
	/**
	 * Keyed by placeholder ("#nameN") with the real attribute name as value, the direction
	 * DynamoDB expects for expression attribute names.
	 */
	private Map<String, String> expressionAttributeNames = new HashMap<String, String>();
	
	int attributeNamesCounter = 0;
	
	int attributeValuesCounter = 0;

	/**
	 * Registers a value under the next ":valN" key and returns that key for the expression text,
	 * so the first value becomes ":val0", the second ":val1" and so on.
	 */
	private String putNextAttribute(AttributeValue attributeValue) {
		String key = ":val" + attributeValuesCounter++;
		expressionAttributeValues.put(key, attributeValue);
		return key;
	}
	
	/**
	 * Returns a "#nameN" placeholder for an attribute name and records the placeholder-to-name
	 * pair, so property URIs, which contain characters not allowed in expression text, reach
	 * DynamoDB only through the names map.
	 */
	private String attributeAlias(String attributeName) {
		
		String n = expressionAttributeNames.get(attributeName);
		if(n == null) {
			n = "#name" + attributeNamesCounter++;
			expressionAttributeNames.put(n, attributeName);
		}
		
		return n;
	}
	
	
	/**
	 * Result holder handing the expression and both placeholder maps to the caller; the maps are
	 * the builder's own instances.
	 */
	public static class QueryFilterExpressionResponse {
		
		public String expression;
		public Map<String, String>expressionAttributeNames;
		public Map<String, AttributeValue>expressionAttributeValues;
		
		public QueryFilterExpressionResponse(String expression, Map<String, String> expressionAttributeNames, Map<String, AttributeValue> expressionAttributeValues) {
			super();
			this.expression = expression;
			this.expressionAttributeNames = expressionAttributeNames;
			this.expressionAttributeValues = expressionAttributeValues;
		}
		
	}

	public QueryFilterExpressionBuilder(VitalGraphCriteriaContainer topContainer) {
		super();
		this.topContainer = topContainer;
	}
	
	public QueryFilterExpressionResponse toFilterExpression() {
		
		// Repeated calls return the cached response, because walking the tree again would append a
		// second copy to sb and reuse none of the numbered placeholders.
		if(response != null) {
			return response;
		}
		
		
		// The top container gets an empty indent and no surrounding parentheses; its direct
		// children are indented by two spaces.
		processContainer(topContainer, true, "");
		
		response = new QueryFilterExpressionResponse(sb.toString(), expressionAttributeNames, expressionAttributeValues);
		
		return response;
	}
	
	
	
	/**
	 * Joins the container's elements with its connective and wraps nested containers in
	 * parentheses. For example, an AND container holding name = "x" and age > 5 yields "  #name0 =
	 * :val0", "AND", "  #name1 > :val1" on separate lines.
	 */
	private void processContainer(VitalGraphCriteriaContainer container, boolean top, String indent) {
		// Only nested containers are parenthesised, so an OR group inside an AND keeps its own
		// grouping.
		if(!top) {
			sb.append(indent + "(\n");
		}
		
		QueryContainerType type = container.getType();
		
		boolean first = true;
		
		for (Iterator iterator = container.iterator(); iterator.hasNext();) {
			VitalGraphQueryElement element = (VitalGraphQueryElement) iterator.next();
			if(!first) {
				// The separator goes before every element except the first; any container type
				// other than and is written as OR.
				sb.append(indent + (type == QueryContainerType.and ? "AND" : "OR") + "\n");
			}
			first = false;
			if(element instanceof VitalGraphCriteriaContainer) {
				VitalGraphCriteriaContainer c = (VitalGraphCriteriaContainer) element;
				processContainer(c, false, indent + "  ");
			} else if(element instanceof VitalGraphQueryPropertyCriterion) {
				VitalGraphQueryPropertyCriterion c = (VitalGraphQueryPropertyCriterion) element;
				processCriterion(c, indent + "  ");
			} else {
				// Only containers and property criteria are supported; any other element aborts
				// the whole build with a RuntimeException.
				throw new RuntimeException("Unhandled query element type: " + element.getClass().getCanonicalName());
			}
		}

		if(!top) {
			sb.append(indent + ")\n");
		}
	}

	/**
	 * Writes one comparison line for a leaf criterion, converting its value into a DynamoDB string
	 * (S) or number (N) attribute value and throwing for comparators or value types that cannot be
	 * expressed.
	 */
	private void processCriterion(VitalGraphQueryPropertyCriterion criterion, String indent) {
		
		String propertyURI = criterion.getPropertyURI();
		
		if(propertyURI == null || propertyURI.isEmpty()) {
			throw new RuntimeException("No property URI in property constraint!");
		}
		
		// Type criteria are handled first and always become an equality on the "vitaltype"
		// attribute with the class URI of the criterion's type; their comparator and value are not
		// consulted.
		if(criterion instanceof VitalGraphQueryTypeCriterion) {
			
			VitalGraphQueryTypeCriterion tc = (VitalGraphQueryTypeCriterion) criterion;
			
			AttributeValue attributeValue = new AttributeValue(VitalSigns.get().getClassesRegistry().getClassURI(tc.getType()));
			
			sb.append(indent + " " + attributeAlias("vitaltype") + " = " + putNextAttribute(attributeValue) + " \n");
			return;
		}
		
		// The pseudo-property "URI" is mapped to the core ontology URI property so it matches the
		// stored attribute name.
		if(propertyURI.equals("URI")) {
			propertyURI = VitalCoreOntology.URIProp.getURI();
		}
	
		Object value = criterion.getValue();
		
		Comparator comparator = criterion.getComparator();
		
		// A negated criterion is accepted only when its comparator is in
		// SelectQueryFunction.nonNegableComparatorsSet; for every other comparator a negated
		// criterion throws.
		if(!SelectQueryFunction.nonNegableComparatorsSet.contains(comparator)) {
			if(criterion.isNegative()) {
				throw new RuntimeException("Unexpected negated property constraint: " + propertyURI + " " + comparator + " " + value);
			}
		}

		AttributeValue attributeValue = null;
		String strValue = null;
		boolean isNumber = false;
		
		// A null value is allowed only for EXISTS and NOT_EXISTS, which compare no value.
		if(value == null) {
			if(comparator == Comparator.EXISTS || comparator == Comparator.NOT_EXISTS) {
				// existence checks need no value
			} else {
				throw new RuntimeException("Null property constraint value");
			}
		} else {
			
			if(value instanceof String) {
				strValue = (String) value;
			} else if(value instanceof URIProperty) {
				strValue = ((URIProperty) value).get();
			} else if(value instanceof Boolean || value instanceof Truth) {
				strValue = value.toString();
			} else if(value instanceof Date) {
				// Dates are compared as numbers of milliseconds since the epoch, so a date 1500 ms
				// after the epoch becomes the N value "1500".
				isNumber = true;
				strValue = ((Date) value).getTime() + "";
			} else if(value instanceof Number) {
				isNumber = true;
				strValue = value.toString();
			} else {
				throw new RuntimeException("Unsupported constraint value type: " + value.getClass().getCanonicalName());
			}
			
			
		}
			
		
		// CONTAINS, EQ and NE each pick the N or S type from isNumber, so a numeric value is never
		// compared against a string attribute.
		if(comparator == Comparator.CONTAINS || comparator == Comparator.NOT_CONTAINS) {
			attributeValue = new AttributeValue();
			if(isNumber) {
				attributeValue.withN(strValue);
			} else {
				attributeValue.withS(strValue);
			}
			sb.append(indent + (comparator == Comparator.CONTAINS ? "" : "NOT ") + "contains ( " + attributeAlias(propertyURI) + ", " + putNextAttribute(attributeValue) +" )\n");
		} else if(comparator == Comparator.EQ) {
			attributeValue = new AttributeValue();
			if(isNumber) {
				attributeValue.withN(strValue);
			} else {
				attributeValue.withS(strValue);
			}
			sb.append(indent + ""+ attributeAlias(propertyURI) + " = " + putNextAttribute(attributeValue) + "\n");
		} else if(comparator == Comparator.NE) {
			attributeValue = new AttributeValue();
			if(isNumber) {
				attributeValue.withN(strValue);
			} else {
				attributeValue.withS(strValue);
			}
			sb.append(indent + ""+ attributeAlias(propertyURI) + " <> " + putNextAttribute(attributeValue) + "\n");
		} else if(comparator == Comparator.EQ_CASE_INSENSITIVE || comparator == Comparator.CONTAINS_CASE_INSENSITIVE || comparator == Comparator.CONTAINS_CASE_SENSITIVE) {
			if(isNumber) {
				throw new RuntimeException("Cannot use " + comparator + " for non-numeric values");
			}
			throw new RuntimeException("Comparator not supported in filter expressions: " + comparator);
		} else if(comparator == Comparator.EXISTS || comparator == Comparator.NOT_EXISTS) {
			// Existence checks use only the attribute placeholder and register no value.
			sb.append(indent + (comparator == Comparator.EXISTS ? "attribute_exists" : "attribute_not_exists") + " ( " + attributeAlias(propertyURI) + " )\n");
		} else if(comparator == Comparator.GE || comparator == Comparator.GT || comparator == Comparator.LE || comparator == Comparator.LT) {

			// Range comparators require a numeric (Number or Date) value; strings, booleans and
			// URIs are rejected.
			if(!isNumber) {
				throw new RuntimeException("Comparator " + comparator + " may be only used for numeric values");
			}
			String comparatorStr = null;
			switch(comparator) {
				case GE:
					comparatorStr = ">=";
					break;
				case GT:
					comparatorStr = ">";
					break;
				case LE:
					comparatorStr = "<=";
					break;
				case LT:
					comparatorStr = "<";
					break;
				default:
					throw new RuntimeException("Unexpected comparator: " + comparator);
			}
			
			sb.append(indent + "" + attributeAlias(propertyURI) + " " + comparatorStr + " "+ putNextAttribute(new AttributeValue().withN(strValue)) +"\n");
			
		} else if (comparator == Comparator.REGEXP || comparator == Comparator.REGEXP_CASE_SENSITIVE) {
			// Regular-expression comparators have no filter-expression form and always throw.
			throw new RuntimeException("Unsupported comparator: " + comparator);
		} else {
			throw new RuntimeException("Unhanlded comparator: " + comparator);
		}
		
	}

	
	
}
