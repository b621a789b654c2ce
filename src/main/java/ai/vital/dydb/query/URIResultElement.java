package ai.vital.dydb.query;

import java.util.Map;

import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalsigns.model.GraphObject;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

/*
 * One query result before its object is fetched: the URI, its score, the segment it was found in,
 * and either its class or the attributes it is sorted by.
 */
public class URIResultElement {

	public String URI;
	
	public double score;
	
	public DynamoDBVitalSegment segment;
	
	public Class<? extends GraphObject> typeCls;
	
	private Map<String, AttributeValue> sortAttributes;

	public void setSortAttributes(Map<String, AttributeValue> sortAttributes) {
		this.sortAttributes = sortAttributes;
	}
	
}
