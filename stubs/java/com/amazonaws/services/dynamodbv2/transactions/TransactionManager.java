/* Stand-in for the client-side DynamoDB transactions library's TransactionManager: written from this project's callers, called members only. */
package com.amazonaws.services.dynamodbv2.transactions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.TableStatus;
import com.amazonaws.services.dynamodbv2.transactions.exceptions.TransactionException;

/*
 * Writes are buffered in the transaction's record (one item per transaction, keyed by _TxId) and
 * applied to the main tables only on commit, so the main tables hold committed items only. The
 * images table is created and checked but not otherwise used.
 */
public class TransactionManager {

	static final String TX_ID = "_TxId";
	static final String TX_STATE = "_TxS";
	static final String TX_REQUESTS = "_TxR";
	static final String IMAGE_ID = "_TxI";

	static final String PENDING = "PENDING";
	static final String COMMITTED = "COMMITTED";
	static final String ROLLED_BACK = "ROLLED_BACK";

	private final AmazonDynamoDBClient client;

	private final String transactionTableName;

	/**
	 * itemImageTableName is accepted and not kept. The library stores old item images in that
	 * table, and this stub never does.
	 */
	public TransactionManager(AmazonDynamoDBClient client, String transactionTableName, String itemImageTableName) {
		this.client = client;
		this.transactionTableName = transactionTableName;
	}

	AmazonDynamoDBClient getClient() {
		return client;
	}

	public String getTransactionTableName() {
		return transactionTableName;
	}

	public Transaction newTransaction() {
		String id = UUID.randomUUID().toString();
		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
		item.put(TX_ID, new AttributeValue().withS(id));
		item.put(TX_STATE, new AttributeValue().withS(PENDING));
		client.putItem(new PutItemRequest(transactionTableName, item).withConditionExpression("attribute_not_exists(" + TX_ID + ")"));
		return new Transaction(id, this, 0);
	}

	public Transaction resumeTransaction(Map<String, AttributeValue> txItem) {
		if(!isTransactionItem(txItem)) throw new TransactionException("Not a transaction item: " + txItem);
		AttributeValue requests = txItem.get(TX_REQUESTS);
		int count = requests != null && requests.getBS() != null ? requests.getBS().size() : 0;
		return new Transaction(txItem.get(TX_ID).getS(), this, count);
	}

	/** Main tables hold committed items only, so a plain consistent read gives the committed state. */
	public GetItemResult getItem(GetItemRequest request, Transaction.IsolationLevel isolationLevel) {
		// The isolation level is ignored. In the library, a COMMITTED read of an item locked by a
		// pending transaction returns its saved image. Here a plain read gives the same result,
		// because pending writes never reach the main tables.
		return client.getItem(request.clone().withConsistentRead(true));
	}

	public static boolean isTransactionItem(Map<String, AttributeValue> item) {
		return item != null && item.get(TX_ID) != null && item.get(TX_ID).getS() != null && item.get(TX_STATE) != null;
	}

	public static void verifyOrCreateTransactionTable(AmazonDynamoDBClient client, String tableName, long readCapacityUnits, long writeCapacityUnits, long waitTimeMillis) throws InterruptedException {
		verifyOrCreateTable(client, tableName, TX_ID, readCapacityUnits, writeCapacityUnits, waitTimeMillis);
	}

	public static void verifyOrCreateTransactionImagesTable(AmazonDynamoDBClient client, String tableName, long readCapacityUnits, long writeCapacityUnits, long waitTimeMillis) throws InterruptedException {
		verifyOrCreateTable(client, tableName, IMAGE_ID, readCapacityUnits, writeCapacityUnits, waitTimeMillis);
	}

	public static void verifyTransactionTablesExist(AmazonDynamoDBClient client, String transactionTableName, String itemImageTableName) {
		checkTable(client.describeTable(transactionTableName).getTable(), TX_ID);
		checkTable(client.describeTable(itemImageTableName).getTable(), IMAGE_ID);
	}

	private static void verifyOrCreateTable(AmazonDynamoDBClient client, String tableName, String keyName, long read, long write, long waitTimeMillis) throws InterruptedException {
		try {
			client.describeTable(tableName);
		} catch(ResourceNotFoundException e) {
			try {
				client.createTable(new CreateTableRequest()
					.withTableName(tableName)
					.withAttributeDefinitions(new AttributeDefinition(keyName, ScalarAttributeType.S))
					.withKeySchema(new KeySchemaElement(keyName, KeyType.HASH))
					.withProvisionedThroughput(new ProvisionedThroughput(read, write)));
			} catch(ResourceInUseException e2) {
				// created meanwhile by someone else
			}
		}
		long end = System.currentTimeMillis() + waitTimeMillis;
		TableDescription d = client.describeTable(tableName).getTable();
		while(!TableStatus.ACTIVE.toString().equals(d.getTableStatus()) && System.currentTimeMillis() < end) {
			Thread.sleep(500);
			d = client.describeTable(tableName).getTable();
		}
		checkTable(d, keyName);
	}

	private static void checkTable(TableDescription d, String keyName) {
		if(!TableStatus.ACTIVE.toString().equals(d.getTableStatus())) throw new TransactionException("Table " + d.getTableName() + " is not active: " + d.getTableStatus());
		List<KeySchemaElement> expected = Arrays.asList(new KeySchemaElement(keyName, KeyType.HASH));
		if(!expected.equals(d.getKeySchema())) throw new TransactionException("Table " + d.getTableName() + " has key schema " + d.getKeySchema() + ", expected " + expected);
	}

}
