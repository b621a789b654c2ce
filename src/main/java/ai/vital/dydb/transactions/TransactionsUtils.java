/*
 * Runs the DynamoDB transactions library together with the S3 staging in S3Facade. The sweep scans
 * the whole transactions table and rolls back each transaction item it finds. rollbackTransaction
 * discards the staged S3 values before rolling back. commitTransaction reads the transaction's
 * request records into a list of operations, commits in DynamoDB, applies the staged S3 values,
 * and then passes the operations on for reindexing.
 */
package ai.vital.dydb.transactions;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreOperations;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.transactions.Transaction;
import com.amazonaws.services.dynamodbv2.transactions.TransactionManager;
import com.amazonaws.services.dynamodbv2.transactions.exceptions.TransactionException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionsUtils {

	private final static Logger log = LoggerFactory.getLogger(TransactionsUtils.class);
	
	/**
	 * Pages through the table using each result's last evaluated key as the next start key; the
	 * loop runs at least once and ends when no last key is returned.
	 */
	public static void sweepForStuckAndOldTransactions(DynamoDBDriver driver, TransactionManager txManager) {
		
		AmazonDynamoDBClient client = driver.getClient();
		
		ScanResult result = null;

		ScanRequest sr = new ScanRequest().withTableName(driver.getTxConfig().getTransactionsTableName());
		
		Map<String, AttributeValue> previous = null;

		while (result == null || previous != null) {

			sr.setExclusiveStartKey(previous);

			result = client.scan(sr);


			for (Map<String, AttributeValue> item : result.getItems()) {
				try {

					if (!TransactionManager.isTransactionItem(item))
						continue;

					// Every transaction item is resumed and rolled back, whatever its age; a
					// TransactionException is dropped so one failing item does not stop the sweep.
					Transaction transaction = txManager.resumeTransaction(item);

					transaction.rollback();

				} catch (TransactionException e) {
				}
			}

			previous = result.getLastEvaluatedKey();
		}
		

	}

	/**
	 * Staged S3 objects are removed first; a failure there is only logged, and the DynamoDB
	 * rollback still runs.
	 */
	public static void rollbackTransaction(
			DynamoDBDriver driver,
			TransactionManager txManager,
			Transaction transaction) {
		
		try {
			driver.getS3Facade().deleteTransactionObjects(transaction.getId());
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		
		transaction.rollback();
		
	}
	
	public static enum TransactionAction {
		PUT, DELETE
	}
	
	/**
	 * One item touched by a committed transaction: its main table, the segment for that table, its
	 * URI, and whether it was put or deleted.
	 */
	public static class TransactionOperation {
		
		public String mainTableName;
		
		public DynamoDBVitalSegment segment;
		
		public String URI;
		
		public TransactionAction action;

		public TransactionOperation(String mainTableName, DynamoDBVitalSegment segment, String URI,
				TransactionAction action) {
			
			this.mainTableName = mainTableName;
			
			this.segment = segment;
			
			this.URI = URI;
			
			this.action = action;
		}
		
	}
	
	static ObjectMapper mapper = new ObjectMapper();
	
	public static void commitTransaction(
			DynamoDBDriver driver,
			List<DynamoDBVitalSegment> visibleSegments, TransactionManager txManager
			, Transaction transaction) throws Exception 

	{
		
		Map<String, AttributeValue> primaryKey = new HashMap<String, AttributeValue>();
		
		// The transaction table is keyed by the transaction id in the "_TxId" attribute.
		primaryKey.put("_TxId", new AttributeValue().withS(transaction.getId()));
		
		Map<String, AttributeValue> item = driver.getClient().getItem(txManager.getTransactionTableName(), primaryKey).getItem();
		
		List<TransactionOperation> ops = new ArrayList<TransactionOperation>();
		
		if(item != null) {
		
			//read the contents of the _TxR array
			List<ByteBuffer> l = null;
			
			// "_TxR" holds a binary set, and each element is one request record parsed as JSON
			// below.
			AttributeValue attributeValue = item.get("_TxR");
			
			if(attributeValue != null) {
				
				l = attributeValue.getBS();

			}

			if(l != null) {
				
				for(ByteBuffer bb : l) {
					
					LinkedHashMap<String, Object> rec = mapper.readValue(bb.array(), LinkedHashMap.class);
					
					String tName = (String) rec.get("type");
					
					String mainTable = null;
					TransactionAction action = null;
					String uriString = null;
					
					// For PutItem the URI comes from the written item, and for DeleteItem from the
					// key; any other record type leaves action null and is skipped.
					if("PutItem".equals(tName)) {
						
						action = TransactionAction.PUT;
						
						LinkedHashMap<String, Object> req = (LinkedHashMap<String, Object>) rec.get("request");
						
						mainTable = (String) req.get("tableName");
						
						LinkedHashMap<String, Object> requestItem = (LinkedHashMap<String, Object>) req.get("item");
						
						uriString = (String) ((LinkedHashMap<String, Object>) requestItem.get("URI")).get("s");
						
						
					} else if("DeleteItem".equals(tName)) {
						
						action = TransactionAction.DELETE;
						
						LinkedHashMap<String, Object> req = (LinkedHashMap<String, Object>) rec.get("request");
						
						mainTable = (String) req.get("tableName");
						
						LinkedHashMap<String, Object> requestKey = (LinkedHashMap<String, Object>) req.get("key");
						
						uriString = (String) ((LinkedHashMap<String, Object>) requestKey.get("URI")).get("s");
						
					}
					
					if(action != null) {
						
						// The segment is found by main table name among the visible segments.
						DynamoDBVitalSegment segmentForMainTable = CoreUtils.getSegmentForMainTable(driver, mainTable, visibleSegments);
						
						ops.add(new TransactionOperation(mainTable, segmentForMainTable, uriString, action));
					}
					
				}
				
			}
			
			
		} else {
			// With no transaction item the commit still goes ahead, and no operations are
			// reindexed.
			log.error("No tx object found: "+ transaction.getId() + " table: " + txManager.getTransactionTableName());
		}
		
		transaction.commit();
		
		try {
			// S3 values are applied only after the DynamoDB commit; a failure is logged and does
			// not stop the reindexing.
			driver.getS3Facade().commitTransaction(transaction.getId());
		} catch(Exception e) {
			log.error(e.getLocalizedMessage(), e);
		}
		
		CoreOperations.reindexTransactionOperationsObjects(driver, ops);
	}
	
}
