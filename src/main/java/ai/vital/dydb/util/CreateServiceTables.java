/*
 * Sets up DynamoDB tables for a driver. createServiceTables makes the transactions and
 * transaction-images tables when the driver's transactions config enables them, and
 * systemTablesExist reports whether both exist, turning any failure into false. initTable
 * reconciles one table with a CreateTableRequest. When the table is ACTIVE, it compares the
 * table's throughput and each global secondary index's throughput with the request, and it sends
 * one UpdateTableRequest only when some value differs. When the table is missing, it creates the
 * table and polls until it is ACTIVE. Each method reads the client and config from the given
 * driver, and failures surface as RuntimeException.
 */
package ai.vital.dydb.util;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.transactions.TransactionsConfig;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexUpdate;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputDescription;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.TableDescription;
import com.amazonaws.services.dynamodbv2.model.TableStatus;
import com.amazonaws.services.dynamodbv2.model.UpdateGlobalSecondaryIndexAction;
import com.amazonaws.services.dynamodbv2.model.UpdateTableRequest;
import com.amazonaws.services.dynamodbv2.transactions.TransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreateServiceTables {

	/**
	 * Throws when the driver has no transactions config and does nothing when transactions are
	 * disabled. Each verify-or-create call is given a 30000 ms wait, and an InterruptedException
	 * from either call is rethrown as a RuntimeException that carries only its message.
	 */
	public static void createServiceTables(DynamoDBDriver dydb)  {
		

		AmazonDynamoDBClient client = dydb.getClient();
		
		TransactionsConfig ctxc = dydb.getTxConfig();
		
		if(ctxc == null) {
			throw new RuntimeException("No transactions config");
		}
		
		if(ctxc.isTxEnabled()) {
		
			try {
			  TransactionManager.verifyOrCreateTransactionTable(client, ctxc.getTransactionsTableName(), ctxc.getTransactionsTableReadCapacityUnits(), ctxc.getTransactionsTableWriteCapacityUnits(), 30000L);
			} catch (InterruptedException e) {
				throw new RuntimeException("Couldn't create transactions table: " + e.getLocalizedMessage());
			}
			
			try {
				TransactionManager.verifyOrCreateTransactionImagesTable(client, ctxc.getTransactionsImagesTableName(), ctxc.getTransactionsImagesTableReadCapacityUnits(), ctxc.getTransactionsImagesTableWriteCapacityUnits(), 30000L);
			} catch (InterruptedException e) {
				throw new RuntimeException("Couldn't create transactions table: " + e.getLocalizedMessage());
			}
			
		}
		
	}
	
	/**
	 * Returns true only if both transaction tables verify, and any exception, such as a missing
	 * table, yields false. The null-config check sits outside the try, so that case still throws
	 * instead of returning false.
	 */
	public static boolean systemTablesExist(DynamoDBDriver dydb) {
		
		AmazonDynamoDBClient client = dydb.getClient();
		
		TransactionsConfig ctxc = dydb.getTxConfig();
		
		if(ctxc == null) {
			throw new RuntimeException("No transactions config");
		}
		
		try {
			TransactionManager.verifyTransactionTablesExist(client, ctxc.getTransactionsTableName(), ctxc.getTransactionsImagesTableName());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Only provisioned throughput is compared, so the key schema, attributes and other settings of
	 * an existing table are never checked against the request. The request must carry throughput,
	 * and so must each of its global secondary indexes, because their unit counts are unboxed with
	 * no null check.
	 */
	public static void initTable(DynamoDBDriver dydb, CreateTableRequest request) {
		
		AmazonDynamoDBClient client = dydb.getClient();
		
        String tn = request.getTableName();

        // Set by either a table-level or an index-level throughput difference. It stays false when
        // everything matches, so no updateTable call is made.
        boolean neededUpdate = false;

        try {

            DescribeTableResult result = client.describeTable(new DescribeTableRequest()
                    .withTableName(tn));

            TableDescription description = result.getTable();

            String tableStatus = description.getTableStatus();
            
            System.out.println(tn + "  - current state: " + tableStatus);
            // Only an ACTIVE table is compared and updated. Any other status, such as CREATING or
            // UPDATING, goes to the else branch and throws.
            if (tableStatus.equals(TableStatus.ACTIVE.toString()) ) {

                ProvisionedThroughputDescription ptdOld = description.getProvisionedThroughput();

                ProvisionedThroughput ptdNew = request.getProvisionedThroughput();

                UpdateTableRequest utr = new UpdateTableRequest().withTableName(tn);

                List<GlobalSecondaryIndexUpdate> indexUpdates = new ArrayList<GlobalSecondaryIndexUpdate>();

                // update if needed
                if (ptdNew.getReadCapacityUnits().longValue() != ptdOld.getReadCapacityUnits().longValue() || ptdNew.getWriteCapacityUnits().longValue() != ptdOld.getWriteCapacityUnits().longValue()) {

                    neededUpdate = true;

                    // Example: the table has 5 read and 5 write units and the request asks for 10
                    // and 5. Read differs, so the update carries the whole requested 10/5
                    // throughput.
                    utr.withProvisionedThroughput(ptdNew);
                }

                List<GlobalSecondaryIndex> globalSecondaryIndexes = request.getGlobalSecondaryIndexes();
                // A request without indexes is treated as an empty list so the checks below still
                // run. An existing table that has indexes then fails the reverse check.
                if(globalSecondaryIndexes == null) {
                	globalSecondaryIndexes = Collections.emptyList();
                }
                
                List<GlobalSecondaryIndexDescription> oldGlobalSecondaryIndexes = description.getGlobalSecondaryIndexes();
				if(oldGlobalSecondaryIndexes == null) {
					oldGlobalSecondaryIndexes = Collections.emptyList();
				}
				// For each requested index, finds the existing index with the same name. An index
				// absent from the table is never created here; it aborts with an exception before
				// any update is sent.
				for(GlobalSecondaryIndex gsi : globalSecondaryIndexes) {
                	
                	GlobalSecondaryIndexDescription oldGsiD = null;

                	for(GlobalSecondaryIndexDescription oldgsi : oldGlobalSecondaryIndexes) {
                	
                		if(oldgsi.getIndexName().equals(gsi.getIndexName())) {
                			oldGsiD = oldgsi;
                		}
                		
                	}
                	
                	if(oldGsiD == null) {
                		throw new RuntimeException("No global secondary index with name: " + gsi.getIndexName() + " found in existing table - cannot update it.");
                	}
                	
                	ProvisionedThroughputDescription provisionedThroughput = oldGsiD.getProvisionedThroughput();
                	
                	ProvisionedThroughput pt = gsi.getProvisionedThroughput();
                	// Only indexes whose read or write units differ get an update action, so
                	// unchanged indexes are left out of the request.
                	if(pt.getReadCapacityUnits().longValue() != provisionedThroughput.getReadCapacityUnits().longValue() || pt.getWriteCapacityUnits().longValue() != provisionedThroughput.getWriteCapacityUnits().longValue()) {
                		
                		indexUpdates.add( new GlobalSecondaryIndexUpdate().withUpdate(new UpdateGlobalSecondaryIndexAction().withIndexName(gsi.getIndexName()).withProvisionedThroughput(pt)) );
                		
                		neededUpdate = true;
                		
                	}
                }
                
                // Reverse check: every index on the table must also appear in the request, so the
                // two index sets must match by name. An extra index on the table throws before any
                // update is sent.
                for(GlobalSecondaryIndexDescription ogsid : oldGlobalSecondaryIndexes) {
                	
                	GlobalSecondaryIndex newGsi = null;
                	
                	for(GlobalSecondaryIndex newgsi : globalSecondaryIndexes) {
                		if(ogsid.getIndexName().equals(newgsi.getIndexName())) {
                			newGsi = newgsi;
                		}
                	}
                	
                	if(newGsi == null) {
                		throw new RuntimeException("No global secondary index with name: " + ogsid.getIndexName() + " it already exists in current table.");
                	}
                	
                }
                
                
                
                if(neededUpdate) {
                	// Index updates are attached only when there are some, so a change to table
                	// throughput alone sends no empty index list.
                	if(indexUpdates.size() > 0 ) {
                		utr.withGlobalSecondaryIndexUpdates(indexUpdates);
                	}
                	client.updateTable(utr);
                }

            } else {
            	throw new RuntimeException("Cannot initialize table - status: " + tableStatus);
            }

            // An ACTIVE table returns here without waiting for a sent update to finish; only the
            // create path below waits.
            return;

        } catch (ResourceNotFoundException e) {

            // ResourceNotFoundException from describeTable means the table is absent, so it is
            // created from the unchanged request and polled until it is ACTIVE.
            System.out.println("Table " + tn + " not found. Creating service table...");

            client.createTable(request);

            waitForTableToBecomeAvailable(client, tn);
            
        }
    
		
    }
	
	    /**
	     * Polls describeTable every 20 seconds and returns as soon as the status is ACTIVE, or
	     * throws once the deadline passes. An exception from the sleep is swallowed and polling
	     * continues.
	     */
	    private static void waitForTableToBecomeAvailable(AmazonDynamoDBClient cli, String tableName) {

        System.out.println("Waiting for " + tableName + " to become ACTIVE...");

        long startTime = System.currentTimeMillis();
        // 10 * 60 * 1000 = 600000 ms, which is ten minutes; with 20-second sleeps that allows
        // about 30 polls.
        long endTime = startTime + (10 * 60 * 1000);
        while (System.currentTimeMillis() < endTime) {
            DescribeTableRequest request = new DescribeTableRequest().withTableName(tableName);
            TableDescription tableDescription = cli.describeTable(request)
                    .getTable();
            String tableStatus = tableDescription.getTableStatus();
            System.out.println("  - current state: " + tableStatus);
            if (tableStatus.equals(TableStatus.ACTIVE.toString()))
                return;
            try {
                Thread.sleep(20 * 1000);
            } catch (Exception e) {
            }
        }

        throw new RuntimeException("Table " + tableName + " never went active");
    }
	
}
