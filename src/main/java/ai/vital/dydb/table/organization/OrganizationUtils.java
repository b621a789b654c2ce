/*
 * Reads and writes organization records in one DynamoDB table keyed only by the string attribute
 * ID, and converts items to and from Organization objects through DynDBModelUtils. Every method
 * gets the shared client from DynamoDBDriver and names the table through getTableOrganizationName,
 * so the driver's table prefix applies to every request. getTableDef describes the table the other
 * methods rely on: one string hash key and no range key. Inserts are conditional, so an existing
 * organization is not overwritten. A lookup of an absent organization returns null, and a delete
 * of one returns false.
 */
package ai.vital.dydb.table.organization;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.model.DynDBModelUtils;
import ai.vital.vitalservice.model.Organization;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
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
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrganizationUtils {
	
	/**
	 * Bare table name; requests use getTableOrganizationName, which adds the driver's prefix to
	 * it.
	 */
	private static final String TABLE_Organization = "Organization";
	
	/**
	 * Hash key attribute, and the whole primary key; lookups, deletes, the insert condition and
	 * getTableDef all refer to it, so renaming it changes the table layout.
	 */
	public static final String COLUMN_organizationID = "ID";
	
	public static final String COLUMN_organizationName = "Name";
	
	/**
	 * Prepends DynamoDBDriver.TABLES_PREFIX to the bare name; every request and the table
	 * definition in this class use this result.
	 */
	public static String getTableOrganizationName() {
		return DynamoDBDriver.TABLES_PREFIX + TABLE_Organization;
	}

	public static List<Organization> listOrganizations() {
		
		// A full table scan, so the cost grows with the number of organizations. Each page names
		// the key the next one starts after, until the last page names none.
		ScanRequest scanRequest = new ScanRequest(getTableOrganizationName());
		ScanResult scanResult = null;
		
		// Items from all pages collect here, so an empty table gives an empty list rather than
		// null.
		List<Organization> results = new ArrayList<Organization>();
		do {
			scanResult = DynamoDBDriver.getClient().scan(scanRequest);
			for(Map<String, AttributeValue> item : scanResult.getItems() ) {
	            results.add(DynDBModelUtils.serviceObjectFromDynamoDB(Organization.class, item));
	        }
			// Copying the last evaluated key into the request is what makes the next scan resume
			// after this page; a null key ends the loop.
			scanRequest.setExclusiveStartKey(scanResult.getLastEvaluatedKey());
		} while(scanResult.getLastEvaluatedKey() != null);
		
		return results;
	}

	public static Organization getOrganization(String organizationID) {
		
		// Both null and empty IDs are rejected with NullPointerException before any request is
		// made.
		if(organizationID == null || organizationID.isEmpty()) throw new NullPointerException("Organization ID cannot be null nor empty");
		
		AmazonDynamoDBClient amazonDynamoDBClient = DynamoDBDriver.getClient();
		
        // The key map needs only the hash key because the table has no range key.
        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put(COLUMN_organizationID, new AttributeValue().withS(organizationID));
        GetItemRequest getItemRequest = new GetItemRequest()
          .withTableName(getTableOrganizationName())
          .withKey(key);
        try {
        	GetItemResult result = amazonDynamoDBClient.getItem(getItemRequest);
        	
        	Map<String, AttributeValue> item = result.getItem();
        	
        	// GetItem returns no item map when the ID is absent, so a missing organization yields
        	// null.
        	if(item == null || item.isEmpty()) return null;
        	
        	return DynDBModelUtils.serviceObjectFromDynamoDB(Organization.class, item);
        
        } catch (ResourceNotFoundException e) {
        	return null;
        }

	}
	
	public static Organization addOrganization(Organization organization) {
		
		if(organization == null) throw new NullPointerException("Organization mustn't be null");
		// The ID becomes the hash key of the stored item, so it must be non-empty before the
		// client is touched.
		if(organization.getID() == null || organization.getID().isEmpty()) throw new NullPointerException("Organization's ID mustn't be null nor empty");
		
		AmazonDynamoDBClient amazonDynamoDBClient = DynamoDBDriver.getClient();
		
		// The whole organization is converted to one attribute map and written as a single item.
		Map<String, AttributeValue> item = DynDBModelUtils.serviceObjectToDynamoDB(organization);
		
		PutItemRequest putItemRequest = new PutItemRequest();
		putItemRequest.withTableName(getTableOrganizationName());
		putItemRequest.withItem(item);
		
		// only insert if no item with this ID exists yet
		Map<String, ExpectedAttributeValue> expected = new HashMap<String, ExpectedAttributeValue>();
		expected.put(COLUMN_organizationID, new ExpectedAttributeValue().withExists(false));
		
		putItemRequest.setExpected(expected);
		
		PutItemResult putItemResult = null;
		try {
			putItemResult = amazonDynamoDBClient.putItem(putItemRequest);
		} catch (ConditionalCheckFailedException e) {
			// A failed condition means the ID is already taken; it is rethrown as an unchecked
			// exception naming that ID.
			throw new RuntimeException("Organization with ID already exists: " + organization.getID());
		}
		
		// The organization is rebuilt from the returned attributes only when the service sends
		// some; otherwise the argument is returned as given.
		if(putItemResult.getAttributes() != null) {
			organization = DynDBModelUtils.serviceObjectFromDynamoDB(Organization.class, putItemResult.getAttributes());
		}

		return organization;
	}

	public static boolean deleteOrganization(String organizationID) {
		
		AmazonDynamoDBClient dbClient = DynamoDBDriver.getClient();
		
        // ALL_OLD makes the service return the removed item, the only way this method learns
        // whether something was deleted.
        ReturnValue returnValues = ReturnValue.ALL_OLD;

        HashMap<String, AttributeValue> key = new HashMap<String, AttributeValue>();
        key.put(COLUMN_organizationID, new AttributeValue().withS(organizationID));
        
        DeleteItemRequest deleteItemRequest = new DeleteItemRequest().withTableName(getTableOrganizationName()).withKey(key).withReturnValues(returnValues);
        
        DeleteItemResult deleteItemResult = dbClient.deleteItem(deleteItemRequest);
        
        // no old attributes means nothing was deleted
        if(deleteItemResult.getAttributes() == null) return false;
        
        // The returned ID is compared with the requested one; deleting "acme" returns true only if
        // the old item's ID attribute is the string "acme".
        AttributeValue organizationValue = deleteItemResult.getAttributes().get(COLUMN_organizationID);
		
		if(organizationValue != null && organizationID.equals(organizationValue.getS())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Builds but does not send the create-table request; it has to be submitted before the other
	 * methods can find the table.
	 */
	public static CreateTableRequest getTableDef() {

		// Fixed provisioned capacity of 5 read units and 6 write units.
		ProvisionedThroughput provisionedThroughput = new ProvisionedThroughput()
				.withReadCapacityUnits(5L)
				.withWriteCapacityUnits(6L);

		CreateTableRequest tableDef = new CreateTableRequest()
				.withTableName(getTableOrganizationName())
				.withProvisionedThroughput(provisionedThroughput);

		// Only the key attribute is declared, since DynamoDB attribute definitions cover key
		// attributes; other fields such as Name are stored without a declaration.
		List<AttributeDefinition> attrDefs = new ArrayList<AttributeDefinition>();
		attrDefs.add(new AttributeDefinition().withAttributeType("S")
				.withAttributeName(COLUMN_organizationID));

		tableDef.setAttributeDefinitions(attrDefs);

		List<KeySchemaElement> keySchema = new ArrayList<KeySchemaElement>();
		keySchema.add(new KeySchemaElement().withAttributeName(COLUMN_organizationID).withKeyType(KeyType.HASH));
		tableDef.setKeySchema(keySchema);
		
		return tableDef;

	}

}
