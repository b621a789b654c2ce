/*
 * Removes a driver's service tables from DynamoDB. deleteServiceTables pages through every table
 * name the driver's client lists. It passes each name that starts with the driver's table prefix,
 * or that names a transaction table when transactions are enabled, to deleteTable. deleteTable
 * skips a missing table, deletes only an ACTIVE one, and then polls until the table is gone.
 */
package ai.vital.dydb.util;

import ai.vital.dydb.DynamoDBDriver;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.DeleteTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ListTablesRequest;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.TableStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteServiceTables {

	private final static Logger log = LoggerFactory.getLogger(DeleteServiceTables.class);
	
	
	/**
	 * List all tables in dynamodb opened by client associated with driver and delete those with the tables prefix
	 * or the transaction tables
	 */
	public static void deleteServiceTables(DynamoDBDriver dydb) {
		
		String lastEvaluatedTableName = null;

		ListTablesRequest request = new ListTablesRequest();
		
		request.setExclusiveStartTableName(lastEvaluatedTableName);
		
		ListTablesResult result = null;
		
		List<String> allTables = new ArrayList<String>();
		
		// The result == null test forces at least one call. After that, the loop continues while a
		// page reports a last evaluated name, which becomes the next request's exclusive start.
		// Example: pages ending with "a", then "b", then null make three calls.
		while(lastEvaluatedTableName != null || result == null) {
			
			result = dydb.getClient().listTables(request);
			
			lastEvaluatedTableName = result.getLastEvaluatedTableName();
			
			request.setExclusiveStartTableName(lastEvaluatedTableName);
			
			allTables.addAll(result.getTableNames());
			
		}

		// The transactions config is used here without a null check, so the driver must have one.
		boolean txEnabled = dydb.getTxConfig().isTxEnabled();
		
		Set<String> txTables = new HashSet<String>();
		
		if(txEnabled) {
			txTables.add(dydb.getTxConfig().getTransactionsImagesTableName());
			txTables.add(dydb.getTxConfig().getTransactionsTableName());
		}
		
		for(String t : allTables) {
			// A name matches if it begins with the prefix or equals a transaction table name; any
			// other table is only logged and kept.
			if(t.startsWith(dydb.getTablesPrefix()) || txTables.contains(t)) {
				
				log.warn("Deleting table: " + t);
				
				deleteTable(dydb, t);
			} else {
				log.warn("Table : " + t + " not a prefixed one or a transaction table");
			}
		}
		
	}
	
	/**
	 * Describes the table first. A missing table prints a message and returns without error. A
	 * table in any status but ACTIVE throws, and that ends the whole deleteServiceTables loop,
	 * including for a table that is already DELETING.
	 */
	public static void deleteTable(DynamoDBDriver dydb, String tableName) {

		AmazonDynamoDBClient cli = dydb.getClient();

		try {

			DescribeTableResult result = cli.describeTable(new DescribeTableRequest()
					.withTableName(tableName));
			
			TableDescription description = result.getTable();

			String tableStatus = description.getTableStatus();

			if (!tableStatus.equals(TableStatus.ACTIVE.toString())) {
				throw new RuntimeException("Cannot delete table " + tableName+" - current status: " + tableStatus);
			}

		} catch (ResourceNotFoundException e) {

			System.out.println("Table " + tableName + " not found. Cannot delete.");
			return;
		}

		// Reached only after the ACTIVE check passes. The wait that follows blocks until the table
		// stops being found.
		cli.deleteTable(new DeleteTableRequest(tableName));

		waitForTableToBeDeleted(cli, tableName);

	}

	/**
	 * Polls every 20 seconds until the table is no longer found, for up to 10 minutes, and throws
	 * if that time runs out.
	 */
	private static void waitForTableToBeDeleted(AmazonDynamoDBClient cli, String tableName) {

		System.out.println("Waiting for " + tableName + " while status DELETING...");

		long startTime = System.currentTimeMillis();
		long endTime = startTime + (10 * 60 * 1000);
		// The wait ends only when describeTable throws ResourceNotFoundException, so every status,
		// DELETING included, keeps polling. An exception from the sleep is swallowed.
		while (System.currentTimeMillis() < endTime) {
			try {
				DescribeTableRequest request = new DescribeTableRequest().withTableName(tableName);
				TableDescription tableDescription = cli.describeTable(request).getTable();
				String tableStatus = tableDescription.getTableStatus();
				System.out.println("  - current state: " + tableStatus);
			} catch (ResourceNotFoundException ex) {
				System.out.println("Table " + tableName + " is not found. It was deleted.");
				return;
			}
			try {
				Thread.sleep(20 * 1000);
			} catch (Exception e) {
			}
		}

		throw new RuntimeException("Table " + tableName + " was never deleted");
	}

}
