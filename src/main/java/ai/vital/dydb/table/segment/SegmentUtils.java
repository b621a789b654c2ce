/*
 * Stores segment records in a DynamoDB table whose primary key is a string hash key, made of the
 * organization ID, a separator and the app ID joined together, plus the segment ID as string range
 * key. The lookup, delete and app-level listing methods each build that joined string themselves,
 * so they must all join it the same way. Items are converted to and from segment objects through
 * DynDBModelUtils, and every call uses the shared client from DynamoDBDriver. Listing one app's
 * segments uses a key query, while listing by organization alone or listing everything scans the
 * whole table page by page.
 */
package ai.vital.dydb.table.segment;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.model.DynDBModelUtils;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.segment.VitalSegment;
import ai.vital.vitalsigns.utils.StringUtils;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SegmentUtils {

	/**
	 * Bare table name; requests use getTableSegmentName, which adds the driver's prefix.
	 */
	private static final String TABLE_Segment = "Segment";

	/**
	 * Placed between organization ID and app ID in the hash key; organization "acme" and app "crm"
	 * give "acme___crm".
	 */
	public static final String sep = "___";
	
	/**
	 * Name of the hash key attribute itself, which evaluates to "organizationID___appID".
	 */
	public static final String COLUMN_organizationID___appID = "organizationID" + sep + "appID";

	/**
	 * Range key attribute, so a segment ID only has to be unique within one organization and app
	 * pair.
	 */
	public static final String COLUMN_segmentID = "ID";

	public static String getTableSegmentName() {
		// Prepends DynamoDBDriver.TABLES_PREFIX to the bare name; every request in this class goes
		// through it.
		return DynamoDBDriver.TABLES_PREFIX + TABLE_Segment;
	}

	/**
	 * Builds without sending the create request: string hash key on the joined organization and
	 * app ID, string range key on the segment ID, 5 read and 6 write units.
	 */
	public static CreateTableRequest getTableDef() {

		ProvisionedThroughput provisionedThroughput = new ProvisionedThroughput().withReadCapacityUnits(5L).withWriteCapacityUnits(6L);

		CreateTableRequest tableDef = new CreateTableRequest().withTableName(getTableSegmentName()).withProvisionedThroughput(provisionedThroughput);

		List<AttributeDefinition> attrDefs = new ArrayList<AttributeDefinition>();
		
		// Both key attributes are declared as strings because both appear in the key schema below.
		attrDefs.add(new AttributeDefinition().withAttributeType("S").withAttributeName(COLUMN_organizationID___appID));
		attrDefs.add(new AttributeDefinition().withAttributeType("S").withAttributeName(COLUMN_segmentID));

		tableDef.setAttributeDefinitions(attrDefs);

		List<KeySchemaElement> keySchema = new ArrayList<KeySchemaElement>();
		keySchema.add(new KeySchemaElement().withAttributeName(COLUMN_organizationID___appID).withKeyType(KeyType.HASH));
		keySchema.add(new KeySchemaElement().withAttributeName(COLUMN_segmentID).withKeyType(KeyType.RANGE));
		tableDef.setKeySchema(keySchema);

		return tableDef;

	}
	
	public static DynamoDBVitalSegment addSegment(DynamoDBVitalSegment segment) {
		
		//validate
		if(StringUtils.isEmpty(segment.getOrganizationID())) throw new NullPointerException("segment's organizationID mustn't be null nor empty");
		// The organization and app IDs feed the hash key and the segment ID feeds the range key,
		// so all are checked before any request is made.
		if(StringUtils.isEmpty(segment.getAppID())) throw new NullPointerException("segment's appID mustn't be null nor empty");
		if(StringUtils.isEmpty(segment.getID())) throw new NullPointerException("segment's id mustn't be null nor empty");
		// The provisioning config is required as well, although it is not part of the key.
		if(segment.getProvisioningConfig() == null) throw new NullPointerException("segment's provisioning mustn't be null");
		
		AmazonDynamoDBClient amazonDynamoDBClient = DynamoDBDriver.getClient();
		
		// DynDBModelUtils builds the full item; its key attributes decide which existing row the
		// condition below is checked against.
		Map<String, AttributeValue> item = DynDBModelUtils.segmentToDynamoDB(segment);
		
		PutItemRequest putItemRequest = new PutItemRequest();
		putItemRequest.withTableName(getTableSegmentName());
		putItemRequest.withItem(item);
		
		// only insert if no item with this key exists yet
		Map<String, ExpectedAttributeValue> expected = new HashMap<String, ExpectedAttributeValue>();
		expected.put(COLUMN_organizationID___appID, new ExpectedAttributeValue().withExists(false));
		// Requiring both key attributes to be absent means the put fails only when an item with
		// the same hash and range key already exists.
		expected.put(COLUMN_segmentID, new ExpectedAttributeValue().withExists(false));
		
		putItemRequest.setExpected(expected);
		
		PutItemResult putItemResult = null;
		try {
			putItemResult = amazonDynamoDBClient.putItem(putItemRequest);
		} catch (ConditionalCheckFailedException e) {
			// A failed condition is rethrown as an unchecked exception naming all three IDs.
			throw new RuntimeException("Segment with ID: " + segment.getID()+" app ID: " + segment.getAppID() + " and organization ID: " + segment.getOrganizationID());
		}
		
		// The segment is rebuilt from returned attributes only when the service sends some;
		// otherwise the argument is returned as given.
		if(putItemResult.getAttributes() != null) {
			segment = DynDBModelUtils.segmentFromDynamoDB(putItemResult.getAttributes());
		}

		return segment;
		
	}

	/**
	 * The read path depends on appID: null scans for all apps of the organization, any other value
	 * queries one organization and app pair. Either way every page is collected into one list,
	 * which is empty when nothing matches.
	 */
	@SuppressWarnings("unchecked")
	public static List<VitalSegment> listSegments(String organizationID, String appID) {
		
		if(appID == null) {

			AmazonDynamoDBClient amazonDynamoDBClient = DynamoDBDriver.getClient();
			
			ScanRequest scanRequest = new ScanRequest(getTableSegmentName());
			
			Map<String,Condition> scanFilter = new HashMap<String, Condition>();
			// The prefix includes the separator, so organization "acme" matches "acme___crm" but
			// not "acmeco___crm".
			scanFilter.put(COLUMN_organizationID___appID,
					new Condition().withComparisonOperator(
							ComparisonOperator.BEGINS_WITH).withAttributeValueList(
									new AttributeValue().withS(organizationID + sep)));
			scanRequest.setScanFilter(scanFilter);
			
			// The filter is applied after the scan reads the table, so the whole table is read,
			// page after page, even when few items match.
			ScanResult scanResult = null;
			
			List<VitalSegment> results = new ArrayList<VitalSegment>();
			do {
				scanResult = amazonDynamoDBClient.scan(scanRequest);
				for(Map<String, AttributeValue> item : scanResult.getItems() ) {
		            results.add(DynDBModelUtils.segmentFromDynamoDB(item));
		        }
				scanRequest.setExclusiveStartKey(scanResult.getLastEvaluatedKey());
			} while(scanResult.getLastEvaluatedKey() != null);
			
			return results;

		} else {

			// Only this query path checks the organization ID; the scan path above uses it
			// unchecked.
			if(StringUtils.isEmpty(organizationID)) throw new NullPointerException("segment's organizationID mustn't be null nor empty");
			
			AmazonDynamoDBClient amazonDynamoDBClient = DynamoDBDriver.getClient();
			
			QueryRequest queryRequest = new QueryRequest(getTableSegmentName());
			
			Map<String,Condition> keyConditions = new HashMap<String, Condition>();
			// EQ on the hash key selects every segment of one organization and app pair, for
			// example every range key stored under "acme___crm".
			keyConditions.put(COLUMN_organizationID___appID, 
					new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue().withS(organizationID + sep + appID)));

			queryRequest.withKeyConditions(keyConditions);
			QueryResult queryResult = null;
			List<VitalSegment> results = new ArrayList<VitalSegment>();
			// Pages are followed until the last one names no key to start after.
			do {
				queryResult = amazonDynamoDBClient.query(queryRequest);
				for(Map<String, AttributeValue> item : queryResult.getItems()) {
		            results.add(DynDBModelUtils.segmentFromDynamoDB(item));
		        }
				// Setting the last evaluated key as the start key makes the next query resume
				// after this page.
				queryRequest.setExclusiveStartKey(queryResult.getLastEvaluatedKey());
			} while(queryResult.getLastEvaluatedKey() != null);
			return results;
		}
	}

	public static DynamoDBVitalSegment getSegment(String organizationID, String appID, String segmentID) {
		
		// All three IDs are required because together they make up the full primary key.
		if(StringUtils.isEmpty(organizationID)) throw new NullPointerException("OrganizationID mustn't be null nor empty");
		
		if(StringUtils.isEmpty(appID)) throw new NullPointerException("appID mustn't be null nor empty");
		
		if(StringUtils.isEmpty(segmentID)) throw new NullPointerException("segmentID mustn't be null nor empty");
		
		AmazonDynamoDBClient amazonDynamoDBClient = DynamoDBDriver.getClient();
		
        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        // The hash key is rebuilt exactly as the listing query builds it; organization "acme" and
        // app "crm" give "acme___crm".
        key.put(COLUMN_organizationID___appID, new AttributeValue().withS(organizationID + sep + appID));
        key.put(COLUMN_segmentID, new AttributeValue().withS(segmentID));
        GetItemRequest getItemRequest = new GetItemRequest()
          .withTableName(getTableSegmentName())
          .withKey(key);
        try {
        	GetItemResult result = amazonDynamoDBClient.getItem(getItemRequest);
        	Map<String, AttributeValue> item = result.getItem();
        	// An absent segment gives no item map, so null is returned.
        	if(item == null || item.isEmpty()) return null;
        	return DynDBModelUtils.segmentFromDynamoDB(item);
        } catch (ResourceNotFoundException e) {
        	// A missing table is reported like a missing item, after printing the stack trace.
        	e.printStackTrace();
        	return null;
        }

	}

	public static boolean deleteSegment(String organizationID, String appID, String segmentID) {
		
		AmazonDynamoDBClient dbClient = DynamoDBDriver.getClient();
		
        // ALL_OLD returns the removed item, which is how the method tells a real delete from one
        // that matched nothing.
        ReturnValue returnValues = ReturnValue.ALL_OLD;

        HashMap<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put(COLUMN_organizationID___appID, new AttributeValue().withS(organizationID + sep + appID));
        key.put(COLUMN_segmentID, new AttributeValue().withS(segmentID));
        
        DeleteItemRequest deleteItemRequest = new DeleteItemRequest().withTableName(getTableSegmentName()).withKey(key).withReturnValues(returnValues);
        
        DeleteItemResult deleteItemResult = dbClient.deleteItem(deleteItemRequest);
        
        // no old attributes means nothing was deleted
        if(deleteItemResult.getAttributes() == null) return false;
        
        AttributeValue orgAppIDValue = deleteItemResult.getAttributes().get(COLUMN_organizationID___appID);
        AttributeValue segmentIDValue = deleteItemResult.getAttributes().get(COLUMN_segmentID);
        
        // The joined key is rebuilt to compare with the returned attribute; for "acme", "crm" and
        // "s1" the old item must hold "acme___crm" and "s1" to give true.
        String orgAppID = organizationID + sep + appID;
        
		if(orgAppIDValue != null && orgAppID.equals(orgAppIDValue.getS()) && segmentIDValue != null && segmentID.equals(segmentIDValue.getS())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Scans with no filter across every organization and app and converts each item to a segment;
	 * an empty table gives an empty list.
	 */
	public static List<VitalSegment> listAllSegments() {
		AmazonDynamoDBClient amazonDynamoDBClient = DynamoDBDriver.getClient();
		ScanRequest scanRequest = new ScanRequest(getTableSegmentName());
		ScanResult scanResult = null;
		List<VitalSegment> results = new ArrayList<VitalSegment>();
		// Pages are followed until the last one names no key to start after.
		do {
			scanResult = amazonDynamoDBClient.scan(scanRequest);
			for(Map<String, AttributeValue> item : scanResult.getItems() ) {
	            results.add(DynDBModelUtils.segmentFromDynamoDB(item));
	        }
			// Copying the last evaluated key into the request makes the next scan resume after
			// this page.
			scanRequest.setExclusiveStartKey(scanResult.getLastEvaluatedKey());
		} while(scanResult.getLastEvaluatedKey() != null);
		return results;
	}

}
