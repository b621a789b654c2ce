/*
 * Reads, writes, deletes and reindexes graph objects stored as DynamoDB items, with large string
 * values kept in S3 and referenced from items by a "::S3::" prefix followed by the S3 key. Writes
 * and deletes follow one order: read the stored items to learn their S3 keys, change the main
 * object tables, purge the export query cache, clean up S3 keys that are no longer referenced,
 * then rewrite the rows of the segment's properties table that index each object's properties.
 * When both a TransactionManager and a Transaction are passed, main-table and S3 changes go
 * through the transaction and property rows are left alone. reindexTransactionOperationsObjects
 * rebuilds those rows from a list of operations. Every batch call is split into pages of at most
 * 100 keys for reads and 25 requests for writes, and each page is resent with its unprocessed keys
 * or items until none are left.
 */
package ai.vital.dydb.core;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.VitalSignsToDynamoDBBridge.DynamoDBConvertedObject;
import ai.vital.dydb.query.ExportQueryImpl;
import ai.vital.dydb.query.URIResultElement;
import ai.vital.dydb.s3.S3Facade.MappedS3Value;
import ai.vital.dydb.transactions.TransactionsUtils.TransactionAction;
import ai.vital.dydb.transactions.TransactionsUtils.TransactionOperation;
import ai.vital.service.dynamodb.DynamoDBException;
import ai.vital.service.dynamodb.DynamoDBIndexingFailureException;
import ai.vital.service.dynamodb.DynamoDBObjectTransactionFailure;
import ai.vital.service.dynamodb.DynamoDBS3CleanupFailure;
import ai.vital.service.dynamodb.DynamoDBS3FailureException;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.QueryTime;
import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.classes.ClassMetadata;
import ai.vital.vitalsigns.model.GraphObject;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.dynamodbv2.transactions.Transaction;
import com.amazonaws.services.dynamodbv2.transactions.Transaction.IsolationLevel;
import com.amazonaws.services.dynamodbv2.transactions.TransactionManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Isolated and basic methods taking DynamoDBDriver and vital segment dao as input
 *
 */
public class CoreOperations {

	private static final Logger log = LoggerFactory.getLogger(CoreOperations.class);
	
	/**
	 * Attribute name holding the object's type identifier; handleItemInDeleteRequest and
	 * toPartialResult resolve it to a class through the VitalSigns classes registry.
	 */
	public static final String vitaltype = "vitaltype";
	
	public static final String types = "types";
	
	public static final String external_fields = "external_fields";
	
	/**
	 * Item size limit in UTF-8 bytes; 409600 is 400 × 1024.
	 */
	public static final int MAX_ITEM_UTF8_BYTE_LENGTH_LIMIT = 409600;

	public static final int MAX_PROPERTIES_COUNT = 128;

	public static final int MAX_STRING_PROPERTY_LENGTH = 1024;

	
	public static Charset UTF_8 = Charset.forName("UTF-8");
	
	
	/**
	 * Saves, creating or replacing, the objects in their tables, and returns at once for an empty
	 * list. The transactional path applies only when both transactionManager and transaction are
	 * non-null; passing just one of them takes the direct path. Errors map to stages: conversion
	 * or S3 writes throw DynamoDBS3FailureException, main-table writes throw
	 * DynamoDBObjectTransactionFailure, and old S3 cleanup throws DynamoDBS3CleanupFailure.
	 * Indexing throws DynamoDBIndexingFailureException from reindexGraphObjects. By the time
	 * either of the last two is thrown, the items are already written.
	 */
	public static void batchSaveObjects( DynamoDBDriver driver, DynamoDBVitalSegment segment, List<GraphObject> objects, TransactionManager transactionManager, Transaction transaction) throws DynamoDBException {
		
		if(objects.size() == 0) return;
		
		AmazonDynamoDBClient dc = driver.getClient();
		
		// Groups the objects' URI keys by table so the reads below can be batched per table; each
		// key map holds only the URI attribute, which the code uses as the whole item key.
		Map<String, List<Map<String, AttributeValue>>> table2KeysMap = new HashMap<String, List<Map<String, AttributeValue>>>();
		for(GraphObject gObj : objects) {
			String tableName = CoreUtils.getObjectsTable(driver, segment, gObj);
			List<Map<String, AttributeValue>> tKeys = table2KeysMap.get(tableName);
			if(tKeys == null) {
				tKeys = new ArrayList<Map<String, AttributeValue>>();
				table2KeysMap.put(tableName, tKeys);
			} 
			Map<String, AttributeValue> keyVals = new HashMap<String, AttributeValue>();
			AttributeValue URIAttr = new AttributeValue().withS(gObj.getURI());
			keyVals.put("URI", URIAttr);
			tKeys.add(keyVals);
		}
		
		// S3 keys referenced by the stored versions. URIs collects the objects that already exist,
		// which tells reindexGraphObjects to look for stale property rows.
		Set<String> oldS3Keys = new HashSet<String>();
		
		Set<String> URIs = new HashSet<String>();
		
		//fetch old objects from the db
		for(Entry<String, List<Map<String, AttributeValue>>> entry : table2KeysMap.entrySet() ) {
			
			String tableName = entry.getKey();
			List<Map<String, AttributeValue>> keys = entry.getValue();
			// Transactional reads go through the manager at COMMITTED isolation, one item at a
			// time, so they see only committed data.
			if(transactionManager != null && transaction != null) {
				for(Map<String, AttributeValue> key : keys) {
					
					GetItemResult re = transactionManager.getItem(new GetItemRequest(tableName, key), Transaction.IsolationLevel.COMMITTED);
					
					Map<String, AttributeValue> item = re.getItem();
					
					// A missing item means the object is new, so it contributes no old S3 keys and
					// no URI entry.
					if( item == null) continue;
					
					for( Entry<String, AttributeValue> attriEntry : item.entrySet()) {
						
						String valueStr = attriEntry.getValue().getS();
						
						if(valueStr == null) continue;
						
						// Any string attribute carrying the S3 marker points at an S3 value, and
						// the part after the marker is the key.
						if(valueStr.startsWith("::S3::")) {
							//found old s3 key
							oldS3Keys.add(valueStr.substring("::S3::".length()));
						}
						
					}
					
					URIs.add(item.get("URI").getS());
					
				}
					
			} else {

				//query segment items
				
				BatchGetItemRequest bgir = new BatchGetItemRequest();

				// Pages of 100 keys per batch get: 250 keys are read as 0-99, 100-199 and 200-249.
				// The do-while runs at least once, which holds because each table list got at
				// least one key above.
				int i = 0;
				
				int limit = 100;
				
				do {
					
					List<Map<String, AttributeValue>> currentSublist = keys.subList(i, Math.min(i+limit, keys.size()));
					
					i+=limit;
					
					Map<String, KeysAndAttributes> requiredItems = new HashMap<String, KeysAndAttributes>();
					
					KeysAndAttributes urisKeysAndAttributes = new KeysAndAttributes().withConsistentRead(false);
					
					urisKeysAndAttributes.setKeys(currentSublist);
					
					requiredItems.put(tableName, urisKeysAndAttributes);
					
					Map<String, KeysAndAttributes> unprocessedKeys = null; 
					
					// f forces the first call with the full page. Later rounds resend only the
					// keys DynamoDB returned as unprocessed, until that map is empty.
					boolean f = true;
					
					while(f || (unprocessedKeys != null && unprocessedKeys.size() > 0)) {
						
						f = false;
						
						if(unprocessedKeys == null) {
							bgir.setRequestItems(requiredItems);
						} else {
							bgir.setRequestItems(unprocessedKeys);
						}
						
						BatchGetItemResult bgr = dc.batchGetItem(bgir);
						
						Map<String, List<Map<String, AttributeValue>>> responses = bgr.getResponses();
						
						for(Entry<String, List<Map<String, AttributeValue>>> entry2 : responses.entrySet()) {
							
							for(Map<String, AttributeValue> item : entry2.getValue()) {
								
								for( Entry<String, AttributeValue> attriEntry : item.entrySet()) {
									
									String valueStr = attriEntry.getValue().getS();
									
									if(valueStr == null) continue;
									
									if(valueStr.startsWith("::S3::")) {
										//found old s3 key
										oldS3Keys.add(valueStr.substring("::S3::".length()));
									}
									
									
								}
								
								// Items are fetched by their URI key, so each returned item
								// carries a URI attribute.
								URIs.add(item.get("URI").getS());
								
							}
							
						}
						
						unprocessedKeys = bgr.getUnprocessedKeys();
						
					}
					
				} while( i < keys.size() );
				
			}
			
			
		}
		
		// S3 keys of the new versions. Old keys that also appear here are reused and must survive
		// the cleanup below.
		Set<String> newS3Keys = new HashSet<String>();
		
		Map<String, List<WriteRequest>> userWriteRequests = new HashMap<String, List<WriteRequest>>();
		
		try {
			
			//then map objects to values
			for(GraphObject w : objects) {

				String tableName = CoreUtils.getObjectsTable(driver, segment, w);
				
				DynamoDBConvertedObject dbC = VitalSignsToDynamoDBBridge.graphObjectToDynDB(driver, segment, w);
				
				//store in s3 or queue the s3 value writes
				
				if(transactionManager != null && transaction != null) {

					for(Entry<String, MappedS3Value> s3e: dbC.s3Values.entrySet()) {

						driver.getS3Facade().putIntoTransaction(transaction.getId(), s3e.getValue());
						
					}
				
				} else {
					
					for(Entry<String, MappedS3Value> s3e: dbC.s3Values.entrySet()) {
	
						MappedS3Value mapped = s3e.getValue();
						driver.getS3Facade().putS3Value(mapped.s3Key, mapped.value);
						
					}
					
				}
			
				
				for(MappedS3Value mapped : dbC.s3Values.values()) {
					
					newS3Keys.add(mapped.s3Key);
					
				}
				
				List<WriteRequest> tWriteRequests = userWriteRequests.get(tableName);
				
				if(tWriteRequests == null) {
					
					tWriteRequests = new ArrayList<WriteRequest>();
					userWriteRequests.put(tableName, tWriteRequests);
					
				}
				
				// The converter's attribute map becomes one put request, and a put replaces the
				// whole stored item with that URI.
				PutRequest pr = new PutRequest(dbC.attributes);
				WriteRequest wr = new WriteRequest().withPutRequest(pr);
				tWriteRequests.add(wr);

				
			}
			
		} catch(Exception e) {
			// Any failure in conversion or S3 writing lands here, before any main-table item is
			// written.
			throw new DynamoDBS3FailureException("Couldn't persist new properties in S3: " + e.getLocalizedMessage(), e);
		}
		
		try {
		
			for( Entry<String, List<WriteRequest>> e: userWriteRequests.entrySet() ) {
				
				String t = e.getKey();
				
				List<WriteRequest> rs = e.getValue();

				// Inside a transaction, each put is added to the transaction on its own; there is
				// no batch write on this path.
				if(transactionManager != null && transaction != null) {
				
					for(WriteRequest wr : rs) {
						
						Map<String, AttributeValue> aMap = wr.getPutRequest().getItem();
						
						transaction.putItem(new PutItemRequest(t, aMap));
						
					}
					
					
				} else {
				
					// Writes go in pages of 25: 60 puts are sent as 25, 25 and 10. Each page is
					// repeated with its unprocessed items until a response has none.
					int j = 0;
					int limit = 25;
					
					do {
						
						List<WriteRequest> currentSublist = rs.subList(j, Math.min(j+limit, rs.size()));
						
						j+=limit;
						
						BatchWriteItemResult writeResult = null;
						
						BatchWriteItemRequest batchWriteRequest = null;
		
						Map<String, List<WriteRequest>> keysMap = new HashMap<String, List<WriteRequest>>();
						
						keysMap.put(t, currentSublist);
						
						batchWriteRequest = new BatchWriteItemRequest();
							
						while(writeResult == null || writeResult.getUnprocessedItems().size() > 0 ) {
								
								batchWriteRequest.withRequestItems(keysMap);
								
								BatchWriteItemResult result = dc.batchWriteItem(batchWriteRequest);
								
								// Only the unprocessed remainder is sent in the next round.
								keysMap = result.getUnprocessedItems();
								
								writeResult = result;
									
						}
						
						
					} while( j < rs.size() );
					
				}
				
			}
	
			
		} catch( Exception e) {
			throw new DynamoDBObjectTransactionFailure("Main DynamoDB transaction failed: " + e.getLocalizedMessage(), e);
		}

		// Runs as soon as the items are written, so a later cleanup or indexing failure does not
		// leave the cache on the old data.
		ExportQueryImpl.purgeCache(driver, segment);
		
		
		// Old keys that no new version reuses are muted in the transaction by queuing an empty
		// value for them. For example, old {k1, k2} and new {k2, k3} leave only k1 to mute or
		// delete.
		if(transactionManager != null && transaction != null) {
			
			for(String oldS3Key : oldS3Keys) {
				
				if(!newS3Keys.contains(oldS3Key)) {
					
					//put to transaction
					try {
						driver.getS3Facade().putIntoTransaction(transaction.getId(), new MappedS3Value(oldS3Key, ""));
					} catch(Exception e2) {
						throw new DynamoDBS3CleanupFailure("Couldn't mute S3 value: " + e2.getLocalizedMessage());
					}
					
				}
				
			}
			
		} else {

			// Outside a transaction, the keys that were not reused are deleted in one call.
			oldS3Keys.removeAll(newS3Keys);
			
			if(oldS3Keys.size() > 0) {
				
				//remove all at once
				try {
					driver.getS3Facade().deleteArbitraryKeys(oldS3Keys);
				} catch( Exception e) {
					throw new DynamoDBS3CleanupFailure("Couldn't remove old s3 keys: " + oldS3Keys.size() + ": " + e.getLocalizedMessage(), e);
				}
				
				
				
			}
			
		}
		
		
		// Reached only if every earlier step succeeded, so an indexing failure here leaves the
		// saved items and S3 values in place.
		if(transactionManager == null || transaction == null) {
			//only save index entries if not part of a transaction
			reindexGraphObjects(driver, segment, objects, URIs);
			
		}
	
	}




	/**
	 * Rewrites the property rows of each indexable object. It adds a put for every row produced by
	 * graphObjectToDynDBProperties. For objects whose URI is in URIs, it also queries their stored
	 * rows and deletes those whose Name no new row carries. Example: stored Names a, b and c with
	 * new rows a and c give puts for a and c and a delete for b. Objects failing
	 * canIndexGraphObject are skipped, and any exception becomes DynamoDBIndexingFailureException.
	 */
	private static void reindexGraphObjects(DynamoDBDriver driver, DynamoDBVitalSegment segment, List<GraphObject> objects, Set<String> URIs) throws DynamoDBException {

		AmazonDynamoDBClient dc = driver.getClient();
		
		try {
			
			// Stays null when no object is indexable, which skips the write phase below.
			Map<String, List<WriteRequest>> indexRequests = null;
			
			//store index entries
			for(GraphObject w : objects ) {
				
				if(!CoreUtils.canIndexGraphObject(segment, w)) continue;
				
				if(indexRequests == null) {
					indexRequests = new HashMap<String, List<WriteRequest>>();
				}
				
				// Looked up for each object, and all requests are grouped by the table name it
				// returns.
				PropertiesTable propertiesTable = CoreUtils.getPropertiesTables(driver, segment);
				
				Map<String, List<WriteRequest>> indexMap = graphObjectToDynDBProperties(w, propertiesTable);
				
				List<WriteRequest> newIndexRequests = indexMap.get(propertiesTable.getTable());
				
				
				List<WriteRequest> indexesR = indexRequests.get(propertiesTable.getTable());
				if(indexesR == null) {
					
					indexesR = new ArrayList<WriteRequest>();
					indexRequests.put(propertiesTable.getTable(), indexesR);
					
				}
				
				indexesR.addAll(newIndexRequests);
				
				
				//check if graph object is in db, if so reset properties if doesn't exist in a new index
				if(URIs.contains(w.getURI())) {
					
					// The key condition matches all rows for this URI. Only URI and Name are
					// fetched because Name is what gets compared and the two together form the
					// delete key.
					QueryRequest queryRequest = new QueryRequest();
					queryRequest.withAttributesToGet("URI", "Name");
					queryRequest.withConsistentRead(false);
					Map<String, Condition> conditions = new HashMap<String, Condition>();
					Condition uriCondition = new Condition();
					
					AttributeValue uriValue = new AttributeValue();
					uriValue.setS(w.getURI());
					uriCondition.withAttributeValueList(uriValue);
					uriCondition.withComparisonOperator(ComparisonOperator.EQ);
					conditions.put("URI", uriCondition);
					
					queryRequest.setKeyConditions(conditions);
					queryRequest.setTableName(propertiesTable.getTable());
					
					QueryResult qr = dc.query(queryRequest);
					
					//compare kc results with properties being currently inserted for the object
					//if there's something missing remove the old property
					
					
					for(Map<String, AttributeValue> i : qr.getItems()) {
						
						String existingProperty = i.get("Name").getS();
						
						boolean f = false;
						
						// Linear search over the new rows by Name; a stored row with a matching
						// Name is kept because the new put overwrites it.
						for(WriteRequest wr : newIndexRequests) {
							
							Map<String, AttributeValue> indexI = wr.getPutRequest().getItem();
							
							String currentIndexedProp = indexI.get("Name").getS();
							
							if(currentIndexedProp.equals(existingProperty)) {
								f = true;
								break;
							}
							
						}
						
						if(!f) {
							
							//the property has to be removed from index
							WriteRequest dWriteRequest = new WriteRequest();
							DeleteRequest dr = new DeleteRequest();
							dr.addKeyEntry("URI", new AttributeValue().withS(w.getURI()));
							dr.addKeyEntry("Name", i.get("Name"));
							dWriteRequest.setDeleteRequest(dr);
							
							indexesR.add(dWriteRequest);
							
						}
						
					}
					
					
				}
				
			}
			
			//and store them in the segment
			if(indexRequests != null) {
				
				
				for(Entry<String, List<WriteRequest>> e: indexRequests.entrySet()) {
					
					String propertiesTableName = e.getKey();
					
					List<WriteRequest> propertiesRequests = e.getValue();
					
					
					// A plain while loop, so an empty request list sends nothing; pages hold 25
					// requests and are retried like the main writes.
					int j = 0;
					
					int limit = 25;
					
					while(j < propertiesRequests.size()) {
						
						List<WriteRequest> currentSublist = propertiesRequests.subList(j, Math.min(j+limit, propertiesRequests.size()));
						
						j+=limit;
						
						BatchWriteItemResult writeResult = null;
						
						BatchWriteItemRequest r = null;
		
						Map<String, List<WriteRequest>> w = new HashMap<String, List<WriteRequest>>();
						
						w.put(propertiesTableName, currentSublist);
						
						r = new BatchWriteItemRequest();
							
						while(writeResult == null || writeResult.getUnprocessedItems().size() > 0 ) {
								
								r.withRequestItems(w);
								
								BatchWriteItemResult result = dc.batchWriteItem(r);
								
								w = result.getUnprocessedItems();
								
								writeResult = result;
									
						}
						
						
					}
					
					
				}
				
			
			}
		
		} catch( Exception e) {
			throw new DynamoDBIndexingFailureException("Graph object saved, but indexing failed: " + e.getLocalizedMessage(), e);
		}
		
	}




	/**
	 * Writes the objects without reading stored items first. It therefore neither deletes S3 keys
	 * nor removes property rows left by an earlier item with the same URI, though the puts still
	 * replace such items. S3 values are written one by one before any item write, and a failing S3
	 * write throws DynamoDBException with the URI, key and value length. There is no transaction
	 * path.
	 */
	public static void batchInsertObjects(DynamoDBDriver driver, DynamoDBVitalSegment segment, List<GraphObject> objects) throws DynamoDBException {
		
		if(objects.size() == 0) return;
		
		AmazonDynamoDBClient dc = driver.getClient();
		
		Map<String, List<WriteRequest>> userWriteRequests = new HashMap<String, List<WriteRequest>>();
		
		for(GraphObject w : objects) {
			
			DynamoDBConvertedObject dbC = VitalSignsToDynamoDBBridge.graphObjectToDynDB(driver, segment, w);
			
			Map<String, AttributeValue> item = dbC.attributes;
			
			//store in s3 or queue the s3 value writes
			
			for(Entry<String, MappedS3Value> s3e: dbC.s3Values.entrySet()) {

				MappedS3Value mapped = s3e.getValue();
				try {
					driver.getS3Facade().putS3Value(mapped.s3Key, mapped.value);
				} catch( Exception e) {
					throw new DynamoDBException("Couldn't persist property to s3, URI: " + w.getURI() + " s3 key: " + mapped.s3Key + " length: " + mapped.value.length());
				}
				
			}
			
				// The table is resolved per object, so one call can span several tables.
				String tableName = CoreUtils.getObjectsTable(driver, segment, w);
				
				List<WriteRequest> tWriteRequests = userWriteRequests.get(tableName);
				
				if(tWriteRequests == null) {
					
					tWriteRequests = new ArrayList<WriteRequest>();
					userWriteRequests.put(tableName, tWriteRequests);
					
				}
				
				PutRequest pr = new PutRequest(item);
				WriteRequest wr = new WriteRequest().withPutRequest(pr);
				tWriteRequests.add(wr);
				
				// Property puts of indexable objects are merged into the same per-table write map,
				// so main-table and property writes share one batching loop below.
				if(CoreUtils.canIndexGraphObject(segment, w)) {

					Map<String, List<WriteRequest>> indexRequests = graphObjectToDynDBProperties(w, CoreUtils.getPropertiesTables(driver, segment));
					
					for(Entry<String, List<WriteRequest>> indexRequest : indexRequests.entrySet()) {
					
						List<WriteRequest> existingTableRequests = userWriteRequests.get(indexRequest.getKey());
						
						// The first list returned for a properties table is stored as it is, and
						// later objects append their requests to that same list.
						if(existingTableRequests == null) {
							userWriteRequests.put(indexRequest.getKey(), indexRequest.getValue());
						} else {
							existingTableRequests.addAll(indexRequest.getValue());
						}
								
					}
					
								
				}
			
			
		}
		
		for( Entry<String, List<WriteRequest>> e: userWriteRequests.entrySet() ) {
			
			String t = e.getKey();
			
			List<WriteRequest> rs = e.getValue();

			
			int j = 0;
			
			int limit = 25;
			
			// Each table is paged on its own in groups of 25, with unprocessed items resent.
			while( j < rs.size() ) {
				
				List<WriteRequest> currentSublist = rs.subList(j, Math.min(j+limit, rs.size()));
				
				j+=limit;
				
				BatchWriteItemResult writeResult = null;
				
				BatchWriteItemRequest batchWriteRequest = null;

				Map<String, List<WriteRequest>> keysMap = new HashMap<String, List<WriteRequest>>();
				
				keysMap.put(t, currentSublist);
				
				batchWriteRequest = new BatchWriteItemRequest();
					
				while(writeResult == null || writeResult.getUnprocessedItems().size() > 0 ) {
						
						batchWriteRequest.withRequestItems(keysMap);
						
						BatchWriteItemResult result = dc.batchWriteItem(batchWriteRequest);
						
						keysMap = result.getUnprocessedItems();
						
						writeResult = result;
							
				}
				
				
			}
			
		}
		
		// Purged only after all writes succeed; an exception above skips the purge.
		ExportQueryImpl.purgeCache(driver, segment);
		
	}



	/**
	 * Deletes the items with the given URIs from every table that getTablesForURI lists for them,
	 * then their S3 values, then their property rows. URIs with no stored item are ignored, and an
	 * empty collection returns at once. The item and S3 steps need both manager and transaction to
	 * use the transaction, while the index step is skipped whenever transaction is non-null.
	 */
	public static void deleteBatch(DynamoDBDriver driver, DynamoDBVitalSegment segment, Collection<String> URIs, TransactionManager transactionManager, Transaction transaction) throws DynamoDBException {
		
		if(URIs.size() == 0) return;
		
		AmazonDynamoDBClient dc = driver.getClient();

		//determine old S3 keys
		Map<String, List<Map<String, AttributeValue>>> table2keysMap = new HashMap<String, List<Map<String, AttributeValue>>>();
		
		// A URI may map to several tables and gets a key in each; the reads show which table
		// actually holds it.
		Map<String, List<String>> table2urisMap = getTable2URIsMap(driver, segment, URIs);
		
		for(Entry<String, List<String>> e: table2urisMap.entrySet()) {
			
			String t = e.getKey();
			
			List<String> ks = e.getValue();
			
			List<Map<String, AttributeValue>> dynamoKeys = new ArrayList<Map<String,AttributeValue>>();	
			
			for(String uri : ks ) {
				
				Map<String, AttributeValue> attributes = new HashMap<String, AttributeValue>();
				
				AttributeValue URIAttr = new AttributeValue().withS(uri);
				attributes.put("URI", URIAttr);
				
				dynamoKeys.add(attributes);
				
			}
			
			table2keysMap.put(t, dynamoKeys);
			
		}
		
		
		Map<String, List<WriteRequest>> userWriteRequests = new HashMap<String, List<WriteRequest>>();
		
		Set<String> indexURIs = new HashSet<String>();
		
		Set<String> s3Keys = new HashSet<String>();
		
		// Each existing item found yields a delete request. Its URI is added to indexURIs if its
		// class is indexable, and its S3 keys are added to s3Keys.
		for(Entry<String, List<Map<String, AttributeValue>>> table2keys : table2keysMap.entrySet()) {
			
			String table = table2keys.getKey();
			
			List<Map<String, AttributeValue>> keys = table2keys.getValue();
			
			if(transactionManager != null && transaction != null) {
				
				for(Map<String, AttributeValue> key : keys) {
					
					// Inside a transaction, the read goes through the transaction itself, unlike
					// batchSaveObjects, which reads committed data through the manager.
					GetItemResult itemResult = transaction.getItem(new GetItemRequest(table, key));
					
					if(itemResult.getItem() != null) {
						handleItemInDeleteRequest(segment, table, itemResult.getItem(), userWriteRequests, indexURIs, s3Keys);
					}
					
				}

			} else {
				
				// Pages of 100 keys. result == null marks the first round, which sends the page;
				// later rounds send only the unprocessed keys.
				int i = 0;
				
				int limit = 100;
				
				BatchGetItemRequest bgi = new BatchGetItemRequest();
				
				do {
					
					List<Map<String, AttributeValue>> sub = keys.subList(i, Math.min(i+limit, keys.size()));
						
					i += limit;
					
					BatchGetItemResult result = null;
					
					while(result == null || result.getUnprocessedKeys().size() > 0) {
					
						if(result == null) {
						
					    	Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
					        KeysAndAttributes keysAndAttributes = new KeysAndAttributes().withConsistentRead(false);
					        requestItems.put(table, keysAndAttributes);
	
					        keysAndAttributes.setKeys(sub);
					        
					        bgi.setRequestItems(requestItems);
					        
						} else {
							
					        bgi.setRequestItems(result.getUnprocessedKeys());
					        
						}
						
						result = dc.batchGetItem(bgi);
	
				        Set<Entry<String, List<Map<String, AttributeValue>>>> entries = result.getResponses().entrySet();
				        
				        
				        for(Entry<String, List<Map<String, AttributeValue>>> table2items : entries ) {
				        	
				        	for(Map<String, AttributeValue> item : table2items.getValue()) {
				        		
								// table is the outer loop's table, which is correct because each
								// request here targets that one table only.
								handleItemInDeleteRequest(segment, table, item, userWriteRequests, indexURIs, s3Keys);
				        		
				        	}
				            
				        }
						
						
			   		
					}
					
					
				} while(i < keys.size() );
				

				
			}
			
		}
		
		// When no item was found, no delete is sent, but the cache purge and the later steps still
		// run.
		if(userWriteRequests.size() > 0) {
			
			try {
				//remove query results
				for(Entry<String, List<WriteRequest>> delRequests : userWriteRequests.entrySet()) {
					
					String table = delRequests.getKey(); 
					
					List<WriteRequest> requests = delRequests.getValue();
					
					// Deletes are replayed one by one into the transaction, using only the key of
					// each queued request.
					if(transactionManager != null && transaction != null) {
						for(WriteRequest writeRequest : requests ) {
							
							transaction.deleteItem(new DeleteItemRequest(table, writeRequest.getDeleteRequest().getKey()));
							
						}
						
					} else {
						
						
						// Pages of 25 deletes. unprocessedItems being null marks the first round,
						// which sends the page.
						int i = 0;
						
						int limit = 25;
						
						do {

							BatchWriteItemRequest batchWriteRequest = new BatchWriteItemRequest();
							
							List<WriteRequest> currentSublist = requests.subList(i, Math.min(requests.size(), i+limit));
							
							i += limit;
							
							BatchWriteItemResult writeResult = null;
							
							Map<String, List<WriteRequest>> unprocessedItems = null;
							
							while(writeResult == null || writeResult.getUnprocessedItems().size() > 0) {
								
								Map<String, List<WriteRequest>> requestItems = null;
								
								if(unprocessedItems != null) {
									
									batchWriteRequest.setRequestItems(unprocessedItems);
								
								} else {
									
									requestItems = new HashMap<String, List<WriteRequest>>();
									requestItems.put(table, currentSublist);
									batchWriteRequest.setRequestItems(requestItems);
									
								}
								
								
					            
					            writeResult = dc.batchWriteItem(batchWriteRequest);
								
					            unprocessedItems = writeResult.getUnprocessedItems();
					            
							}
							
							
						} while(i < requests.size());
					
					}
					
					
				}
				
			
			} catch( Exception e ) {
				throw new DynamoDBObjectTransactionFailure("Main DynamoDB transaction failed: " + e.getLocalizedMessage(), e);
			}
			
		}
		
		// The items are deleted, so a later cleanup or indexing failure must not leave the cache
		// on the old data.
		ExportQueryImpl.purgeCache(driver, segment);
		
		// Inside a transaction, a failed S3 mute is only logged and the loop continues. Outside
		// one, a failed delete throws after the items are already gone.
		if(s3Keys.size() > 0) {
			
			if(transactionManager != null && transaction != null) {
				
				for(String s3Key : s3Keys) {
					
					try {
						driver.getS3Facade().putIntoTransaction(transaction.getId(), new MappedS3Value(s3Key, ""));
					} catch(Exception e) {
						//log err - nothing we can do here
						log.error(e.getLocalizedMessage(), e);
					}
					
					
				}
				
				
			} else {
			
				//drop old s3 references
				try {
					driver.getS3Facade().deleteArbitraryKeys(s3Keys);
				} catch (Exception e) {
					throw new DynamoDBS3CleanupFailure("Couldn't remove old s3 keys: " + s3Keys.size() + ": " + e.getLocalizedMessage(), e);
				}
	
			}
				
		}

		
		//remove index entries
		
		try {
			
			Map<String, List<WriteRequest>> deleteIndexRequests = new HashMap<String, List<WriteRequest>>();
						
			// Only URIs whose class is indexable in this segment were collected, so other classes
			// skip the properties query. A transaction's rows are removed on commit instead.
			if(indexURIs.size() > 0 && transaction == null) {
				
				// All URIs share the segment's single properties table.
				String propertiesTable = CoreUtils.getPropertiesTables(driver, segment).getTable();
				
				for(String uri : indexURIs) {
					
					QueryRequest queryRequest = new QueryRequest();
					queryRequest.withAttributesToGet("URI", "Name");
					queryRequest.withConsistentRead(false);
					Map<String, Condition> conditions = new HashMap<String, Condition>();
					Condition uriCondition = new Condition();
					
					AttributeValue uriValue = new AttributeValue();
					uriValue.setS(uri);
					uriCondition.withAttributeValueList(uriValue);
					uriCondition.withComparisonOperator(ComparisonOperator.EQ);
					conditions.put("URI", uriCondition);
					
					queryRequest.setKeyConditions(conditions);
					queryRequest.setTableName(propertiesTable);
					
					// Returns the rows keyed by this URI, and each row becomes a delete keyed by
					// URI and Name.
					QueryResult qr = dc.query(queryRequest);

					if(qr.getItems().size() > 0) {
						
						List<WriteRequest> deleteRequests = deleteIndexRequests.get(propertiesTable);
						
						if(deleteRequests == null) {
							deleteRequests = new ArrayList<WriteRequest>(); 
							deleteIndexRequests.put(propertiesTable, deleteRequests);
						}
						
						for(Map<String, AttributeValue> i : qr.getItems()) {
						
							WriteRequest dWriteRequest = new WriteRequest();
							DeleteRequest dr = new DeleteRequest();
							dr.addKeyEntry("URI", new AttributeValue().withS(uri));
							dr.addKeyEntry("Name", i.get("Name"));
							dWriteRequest.setDeleteRequest(dr);
						
							deleteRequests.add(dWriteRequest);
						
						}
						
					}
					
				}
			
			}
			
			//and store them in the segment
			
			if(deleteIndexRequests.size() > 0) {
				
				for(Entry<String, List<WriteRequest>> e: deleteIndexRequests.entrySet()) {
					
					String propertiesTableName = e.getKey();
					
					List<WriteRequest> propertiesRequests = e.getValue();
					
					int j = 0;
					
					int limit = 25;
					
					do {
						
						BatchWriteItemRequest r = new BatchWriteItemRequest();
							
						List<WriteRequest> currentSublist = propertiesRequests.subList(j, Math.min(j+limit, propertiesRequests.size()));
						
						j+=limit;
						
						BatchWriteItemResult writeResult = null;
						
						Map<String, List<WriteRequest>> unprocessedItems = null;
							
						while(writeResult == null || writeResult.getUnprocessedItems().size() > 0) {
								
							Map<String, List<WriteRequest>> requestItems = null;
								
							if(unprocessedItems != null) {
									
								r.setRequestItems(unprocessedItems);
							
							} else {
									
								requestItems = new HashMap<String, List<WriteRequest>>();
								requestItems.put(propertiesTableName, currentSublist);
								r.setRequestItems(requestItems);
									
							}
								
								
				            
				            writeResult = dc.batchWriteItem(r);
							
				            unprocessedItems = writeResult.getUnprocessedItems();
				            
						}
						
						
					} while( j < propertiesRequests.size() );
					
					
				}
			
			
			}
			
		} catch( Exception e) {
			e.printStackTrace();
			// The items and S3 values are already removed when this is thrown.
			throw new DynamoDBIndexingFailureException("Object(s) were deleted but cleaning the index failed: " + e.getLocalizedMessage(), e);
		}
		
	}


	/**
	 * Queues a main-table delete keyed by the item's URI and collects what later steps need: the
	 * URI in indexURIs when its class is indexable in the segment, and every S3 key referenced by
	 * a string attribute. Throws DynamoDBException when the stored type has no registered class,
	 * which aborts deleteBatch during its read phase, before any deletion.
	 */
	private static void handleItemInDeleteRequest(DynamoDBVitalSegment segment, String table, Map<String, AttributeValue> item, Map<String, List<WriteRequest>> userWriteRequests, Set<String> indexURIs, Set<String> s3Keys ) throws DynamoDBException {
		
		AttributeValue uriAttr = item.get("URI");
		
		// item.get(vitaltype) still names the static field, because the local variable of the same
		// name is declared on the next line and shadows the field only from there on.
		AttributeValue vitaltypeAttr = item.get(vitaltype);
		
		String vitaltype = vitaltypeAttr.getS();
		
		ClassMetadata clsmd = VitalSigns.get().getClassesRegistry().getClass(vitaltype);
		if(clsmd == null) {
			throw new DynamoDBException("Class not found: " + vitaltype);
		}
		Class<? extends GraphObject> cls = clsmd.getClazz();
		
		String uri = uriAttr.getS();
		
		List<WriteRequest> wrs = userWriteRequests.get(table);
		
		if(wrs == null) {
			wrs = new ArrayList<WriteRequest>();
			userWriteRequests.put(table, wrs);
		}
		
		WriteRequest dWriteRequest = new WriteRequest();
		DeleteRequest dr = new DeleteRequest();
		dr.addKeyEntry("URI", uriAttr);
		dWriteRequest.setDeleteRequest(dr);
		
		wrs.add(dWriteRequest);
		
		//add index uri to check
		if(CoreUtils.canIndexGraphObjectClass(segment, cls)) {
			indexURIs.add(uri);
		}
			
		for(Entry<String, AttributeValue> attr : item.entrySet()) {
			
			String value = attr.getValue().getS();
			
			if(value == null) continue;
			
			if(value.startsWith("::S3::")) {
				s3Keys.add(value.substring("::S3::".length()));
			}
				
		}

	}




	/**
	 * True when at least one table available to the segment holds the URI.
	 */
	public static boolean containsURI(DynamoDBDriver driver, DynamoDBVitalSegment segment, String URI, TransactionManager transactionManager)  {
		
		List<String> r = containsURIsList(driver, segment, Arrays.asList(URI), transactionManager);
		
		return r.size() > 0;
		
	}

	/**
	 * Returns the URIs found in any table available to the segment, and throws RuntimeException
	 * for an empty collection or a segment without tables. With a manager, committed reads run per
	 * URI per table, and a URI found in one table is not looked up in later ones, so it appears
	 * once. Without a manager, each batch asks every table for the same page of URIs and keeps
	 * every hit, so a URI stored in two tables is listed twice.
	 */
	public static List<String> containsURIsList(DynamoDBDriver driver, DynamoDBVitalSegment segment, Collection<String> URIs, TransactionManager transactionManager)  {
		
		if(URIs.size() < 1 ) throw new RuntimeException("No uris");
				
		List<String> foundURIs = new ArrayList<String>();
		
		List<String> tables = CoreUtils.getAvailableTables(driver, segment);

		if(tables.isEmpty()) throw new RuntimeException("No segment gragh object tables");
		
		if(transactionManager != null) { 
			
			// A new set, so removing found URIs leaves the caller's collection unchanged.
			Set<String> URIsToProcess = new HashSet<String>(URIs);
			
			for(String table: tables) {
			
				Set<String> tableResults = new HashSet<String>();
				
				for(String uri : URIsToProcess) {
					
					Map<String, AttributeValue> URIkey = new HashMap<String, AttributeValue>();
					URIkey.put("URI", new AttributeValue().withS(uri));
					GetItemResult getItemResult = transactionManager.getItem(new GetItemRequest(table, URIkey), IsolationLevel.COMMITTED);
					if(getItemResult.getItem() != null) {
			
						AttributeValue attr = getItemResult.getItem().get("URI");
						if(attr != null) {
							String uriR = attr.getS();
							
							tableResults.add(uriR);
							
							foundURIs.add(uriR);
							
						}
					}
					
				}
				
				
				if(tableResults.size() > 0) {
					
					URIsToProcess.removeAll(tableResults);
					
				}
				
				// Stops early once every URI has been found.
				if(URIsToProcess.size() == 0) break;
				
			}

			
			
		} else {

			// Divides the 100-key batch limit among the tables: with 3 tables each page holds 33
			// URIs, which is 99 keys in all.
			int limit = 100 / tables.size();
		
			List<String> urisList = URIs instanceof List ? (List<String>) URIs : new ArrayList<String>(URIs);
			
			BatchGetItemRequest bgi = new BatchGetItemRequest();
			
			for( int i = 0; i < URIs.size();  ) {
			
				List<String> sub = urisList.subList(i, Math.min(i+limit, urisList.size()));
				
				Map<String, KeysAndAttributes> requestItems = null;
				
				i+=limit;
				
				for(String table: tables) {
					
					
					// Only URI is fetched, which is enough to report a hit.
					KeysAndAttributes kaa = new KeysAndAttributes().withConsistentRead(false).withAttributesToGet("URI");
					
					List<Map<String,AttributeValue>> keys = new ArrayList<Map<String,AttributeValue>>();
					
					for(String uri : sub) {
						
						Map<String,AttributeValue> k1 = new HashMap<String, AttributeValue>();
						k1.put("URI", new AttributeValue().withS(uri));
					
						keys.add(k1);
						
					}
					
					kaa.setKeys(keys);

					if(requestItems == null) {
						requestItems = new HashMap<String, KeysAndAttributes>();
					}
					
					requestItems.put(table, kaa);
				
				}
			
				Map<String, KeysAndAttributes> unprocessedKeys = null; 
				
				boolean f = true;
				
				// f forces the first call with the full request. Later rounds send only the
				// unprocessed keys, which may span several tables.
				while(f || (unprocessedKeys != null && unprocessedKeys.size() > 0)) {
					
					f = false;
					
					if(unprocessedKeys == null) {
						bgi.setRequestItems(requestItems);
					} else {
						bgi.setRequestItems(unprocessedKeys);
					}
					
					BatchGetItemResult result = driver.getClient().batchGetItem(bgi);
			        
			        unprocessedKeys = result.getUnprocessedKeys();
					
					
			        Set<Entry<String, List<Map<String, AttributeValue>>>> entries = result.getResponses().entrySet();
			        
			        
			        for(Entry<String, List<Map<String, AttributeValue>>> table2items : entries ) {
			        	
			        	for(Map<String, AttributeValue> item : table2items.getValue()) {
			        		
			        		AttributeValue attr = item.get("URI");
			        		if(attr != null) {
			        			foundURIs.add(attr.getS());
			        		}
			        		
			        	}
			        	
			            
			        }
					
				}
				
			}
		
		}
		
		return foundURIs;
		
	}
	

	/**
	 * Tries the tables listed by getTablesForURI in that order and converts the first non-empty
	 * item, returning null when no table holds the URI. With a manager the read is at COMMITTED
	 * isolation; otherwise it is a plain getItem.
	 */
	public static GraphObject getObject(DynamoDBDriver driver, DynamoDBVitalSegment segment, String URI, TransactionManager transactionManager) {
		
		List<String> tables = CoreUtils.getTablesForURI(driver, segment, URI);
		
		for(String t : tables) {
			
			Map<String, AttributeValue> URIkey = new HashMap<String, AttributeValue>();
			URIkey.put("URI", new AttributeValue().withS(URI));
			
			GetItemRequest getItemRequest = new GetItemRequest().withTableName(t).withKey(URIkey);
			
			GetItemResult gr = null;
			
			if(transactionManager != null) {
				
				gr = transactionManager.getItem(getItemRequest, IsolationLevel.COMMITTED);
				
			} else {
			
				gr = driver.getClient().getItem(getItemRequest);
				
			}
			
			Map<String, AttributeValue> item = gr.getItem();
			
			if(item != null && item.size() > 0) {
			
				return VitalSignsToDynamoDBBridge.dynDBToGraphObject(driver, segment, item);
			
			}
			
		}
		
		return null;
		
	}
	
	
	/**
	 * The same lookup without a transaction manager.
	 */
	public static GraphObject getObject(DynamoDBDriver driver, DynamoDBVitalSegment segment, String URI ) {
		
		return getObject(driver, segment, URI, null);
		
	}
	
	
	/**
	 * Deletes through deleteBatch with a one-element list and returns null in every case.
	 */
	public static GraphObject deleteObject(DynamoDBDriver driver, DynamoDBVitalSegment segment, String URI,  TransactionManager transactionManager, Transaction transaction) throws DynamoDBException {
		
		deleteBatch(driver, segment, Arrays.asList(URI), transactionManager, transaction);
		
		return null;
		
	}
	

	/**
	 * Property items
	 */
	public static Map<String, List<WriteRequest>> graphObjectToDynDBProperties(GraphObject go, PropertiesTable propertiesTable) {
		
		return VitalSignsToDynamoDBBridge.graphObjectToDynDBProperties(go, propertiesTable);
	
	}
	

	/**
	 * Builds a map from table to URIs using getTablesForURI. A URI with several candidate tables
	 * appears in each of their lists, and the lists keep input order, duplicates included.
	 */
	private static Map<String, List<String>> getTable2URIsMap(DynamoDBDriver driver, DynamoDBVitalSegment segment, Collection<String> uris) {
		
		Map<String, List<String>> table2URIsMap = new HashMap<String, List<String>>();
		
		for(String u : uris) {
			
			for(String t : CoreUtils.getTablesForURI(driver, segment, u)) {
				
				List<String> existingUris = table2URIsMap.get(t);
				
				if(existingUris == null) {
					existingUris = new ArrayList<String>();
					table2URIsMap.put(t, existingUris);
				}
				
				existingUris.add(u);
				
			}
			
		}
		
		
		return table2URIsMap;
		
	}
	
	
	/**
	 * Searches the segments in the given order. URIs are removed once found, so later segments are
	 * asked only for the rest, and the search stops when none remain. The caller's collection is
	 * copied first and left unchanged, and a segment returning null is skipped.
	 */
	public static List<GraphObject> getBatchObjectsFromSegments(DynamoDBDriver driver, List<DynamoDBVitalSegment> segments, Collection<String> uris, TransactionManager tm, boolean includeDetails, QueryStats stats) {
		
		Collection<String> tryURIs = new ArrayList<String>(uris);
		
		List<GraphObject> results = new ArrayList<GraphObject>(tryURIs.size());
		
		for(DynamoDBVitalSegment segment : segments) {
		
			List<GraphObject> result = CoreOperations.getBatchObjects(driver, segment, tryURIs, tm, includeDetails, stats);
			
			if(result != null) {
				results.addAll(result);
				for(GraphObject r: result) {
					tryURIs.remove(r.getURI());
				}
			}
			
			if(tryURIs.size() < 1) break;
			
		}
		
		return results;
		
	}

	/**
	 * Loads full objects by URI from the segment's candidate tables. With a manager, each URI is
	 * read on its own at COMMITTED isolation. Otherwise, pages of 100 keys are batch-read, and
	 * when stats is given each call's time is added to it and, if it keeps a query list, recorded
	 * with the page number and request text. includeDetails is passed to the converter. Results
	 * follow response order, not input order.
	 */
	public static List<GraphObject> getBatchObjects(DynamoDBDriver driver, DynamoDBVitalSegment segment, Collection<String> uris, TransactionManager transactionManager, boolean includeDetails, QueryStats stats) {

		List<GraphObject> results = new ArrayList<GraphObject>(); 
		
		Map<String, List<String>> table2URIsMap = getTable2URIsMap(driver, segment, uris);		

		//process every table
		for(Entry<String, List<String>> e: table2URIsMap.entrySet()) {
				
				List<String> tryURIs = e.getValue();
			
				// A list can be emptied by the removal below when every URI in it was found in a
				// table visited earlier.
				if(tryURIs.size() < 1) continue;
			
				
				String table = e.getKey();
	
				if(transactionManager != null) {
					
					for(String uri : tryURIs) {
						
						Map<String, AttributeValue> URIkey = new HashMap<String, AttributeValue>();
						
						URIkey.put("URI", new AttributeValue().withS(uri));
						GetItemRequest gir = new GetItemRequest(table, URIkey);
				
						GetItemResult item = transactionManager.getItem(gir, IsolationLevel.COMMITTED);
						
						if(item.getItem() != null) {
							
							GraphObject gObj = VitalSignsToDynamoDBBridge.dynDBToGraphObject(driver, segment, item.getItem(), includeDetails);
							
							results.add(gObj);

						}
						
						
					}
					
					
				} else {
				
					Set<String> foundURIs = new HashSet<String>();
					
					int limit = 100;
					
					int j = 0;
					
					// Counts pages within this table and is used only in the QueryTime label.
					int pageNumber = 0;
					
					do {
						
						pageNumber++;
						
						List<Map<String, AttributeValue>> urisKeys = new ArrayList<Map<String,AttributeValue>>();
						
						for(String u : tryURIs.subList(j, Math.min(tryURIs.size(), j+limit))) {
							
							Map<String, AttributeValue> URIkey = new HashMap<String, AttributeValue>();
							
							URIkey.put("URI", new AttributeValue().withS(u));
							urisKeys.add(URIkey);
							
						}
						j+=limit;
						
						Map<String, KeysAndAttributes> requestItems = new HashMap< String, KeysAndAttributes>();
						
						requestItems.put(table, new KeysAndAttributes().withKeys(urisKeys));
						
						BatchGetItemResult result = null;
						
						BatchGetItemRequest bgir = new BatchGetItemRequest();
						
						// The first round sends the page. Later rounds send only the unprocessed
						// keys, because requestItems is replaced at the end of each round.
						while(result == null || result.getUnprocessedKeys().size() > 0) {
							
							bgir = bgir.withRequestItems(requestItems);
							
							long thr0 = System.currentTimeMillis();
							
							result = driver.getClient().batchGetItem(bgir);
							
							if(stats != null) {
								
								long elapsed = stats.addObjectsBatchGetTimeFrom(thr0);
								
								if(stats.getQueriesTimes() != null) {
									
									QueryTime qt = new QueryTime("batch get page " + pageNumber, bgir.toString(), elapsed );
									
									stats.getQueriesTimes().add(qt);
									
									
								}
								
								
								
							}
							
							for(List<Map<String, AttributeValue>> entries : result.getResponses().values()) {
								
								for(Map<String, AttributeValue> item : entries) {
								
									GraphObject gObj = VitalSignsToDynamoDBBridge.dynDBToGraphObject(driver, segment, item, includeDetails);
									
									foundURIs.add(gObj.getURI());
									
									results.add(gObj);
									
								}
								
							}
							
							requestItems = result.getUnprocessedKeys();
							
						}
						
					} while(j < tryURIs.size());
					
					
					// Drops found URIs from every table's list so tables visited later skip them;
					// the current list is no longer read by this point.
					if(foundURIs.size() > 0) {
						for(List<String> tableURIs: table2URIsMap.values()) {
							tableURIs.removeAll(foundURIs);
						}
					}
					
				}
				
					
			} 
			
			
		return results;
		
	}
	
	/**
	 * Default attributes when no names are given: URI plus the type attribute that toPartialResult
	 * needs to resolve the class. The set is shared by all calls and never modified here.
	 */
	static Set<String> uriResultAttributesToGet = new HashSet<String>(Arrays.asList("URI", vitaltype));


	/**
	 * Batch-reads only selected attributes and returns lightweight URIResultElement entries sorted
	 * into input order. With attributeNames, those attributes plus URI are fetched and become the
	 * sort attributes. With null, URI and the type attribute are fetched and the class is resolved
	 * instead. Found URIs are dropped from the remaining tables as in getBatchObjects, and URIs
	 * that are not found are simply absent.
	 */
	public static List<URIResultElement> getBatchObjectsPartial(DynamoDBDriver driver, DynamoDBVitalSegment segment, Collection<String> uris, Set<String> attributeNames, QueryStats stats) {

		List<String> urisList = uris instanceof List ? (List<String>)uris :  new ArrayList<String>(uris);
	
		List<String> currentURIs = null;
		
		Set<String> attributesToGet = null;

		if(attributeNames != null) {
			attributesToGet = new HashSet<String>(attributeNames);
			attributesToGet.add("URI");
		} else {
			attributesToGet = uriResultAttributesToGet;
		}

		List<URIResultElement> results = new ArrayList<URIResultElement>(); 
		
		Map<String, List<String>> table2URIsMap = getTable2URIsMap(driver, segment, uris);

		// Unlike in getBatchObjects, this page counter runs across all tables, so labels stay
		// distinct within the call.
		int pageNumber = 0;
		
		//process every table
		for(Entry<String, List<String>> e: table2URIsMap.entrySet()) {
				
				currentURIs = e.getValue();
			
				if(currentURIs.size() < 1) continue;
			
				Set<String> foundURIs = new HashSet<String>();
				
				String table = e.getKey();
	
				int limit = 100;
				
				int j = 0;
					
				do {

					pageNumber++;
					
					List<Map<String, AttributeValue>> urisKeys = new ArrayList<Map<String,AttributeValue>>();
					
					for(String u : currentURIs.subList(j, Math.min(currentURIs.size(), j+limit))) {
						
						Map<String, AttributeValue> URIkey = new HashMap<String, AttributeValue>();
						
						URIkey.put("URI", new AttributeValue().withS(u));
						urisKeys.add(URIkey);
						
					}
					j+=limit;
					
					Map<String, KeysAndAttributes> requestItems = new HashMap< String, KeysAndAttributes>();
					
					requestItems.put(table, new KeysAndAttributes().withKeys(urisKeys).withAttributesToGet(attributesToGet));
					

					BatchGetItemResult result = null;
					
					BatchGetItemRequest bgir = new BatchGetItemRequest();
					
					// Retries unprocessed keys exactly as getBatchObjects does, but adds time to
					// the attribute-data counter of stats.
					while(result == null || result.getUnprocessedKeys().size() > 0) {
						
						bgir = bgir.withRequestItems(requestItems);
						
						long thr0 = System.currentTimeMillis();
						
						result = driver.getClient().batchGetItem(bgir);
						
						if(stats != null) {
							long elapsed = stats.addAttrDataGetTimeFrom(thr0);
							
							if(stats.getQueriesTimes() != null) {
								
								QueryTime qt = new QueryTime("batch get partial object page " + pageNumber, bgir.toString(), elapsed );
								
								stats.getQueriesTimes().add(qt);
								
								
							}
							
						}
						
						for(List<Map<String, AttributeValue>> entries : result.getResponses().values()) {
							
							for(Map<String, AttributeValue> item : entries) {
								
								URIResultElement gObj = toPartialResult(segment, item, attributeNames);
								
								foundURIs.add(gObj.URI);
								
								results.add(gObj);
								
							}
							
						}
						
						requestItems = result.getUnprocessedKeys();
						
					}
					
						
					
				} while(j < currentURIs.size());
				
				//update the uris
				
				if(foundURIs.size() > 0) {
					for(List<String> tableURIs: table2URIsMap.values()) {
						tableURIs.removeAll(foundURIs);
					}
				}
				
					
			} 
		
		
		// Restores input order by each URI's position in urisList: for input [a, b, c] and results
		// b, a, the sort gives a, b. indexOf is linear, so each comparison scans the list.
		Collections.sort(results, new Comparator<URIResultElement>() {

			@Override
			public int compare(URIResultElement o1, URIResultElement o2) {
				
				Integer i1 = urisList.indexOf(o1.URI);
				Integer i2 = urisList.indexOf(o2.URI);

				if(i1 == null) i1 = -1;
				if(i2 == null) i2 = -1;
				
				return i1.compareTo(i2);
			
			}
			
		});
		
		
		return results;
		
	}

	
	/**
	 * Builds a result with score 1 and the given segment. Named attributes missing from the item
	 * are left out of the sort attributes. With no names, the item must carry the type attribute,
	 * which the registry maps to the graph object class.
	 */
	public static URIResultElement toPartialResult(DynamoDBVitalSegment segment, Map<String, AttributeValue> item, Set<String> attributeNames) {
		
		URIResultElement r = new URIResultElement();
		
		r.URI = item.get("URI").getS();
		
		r.score = 1d;
		
		r.segment = segment;
		
		if(attributeNames != null) {
			
			Map<String, AttributeValue> attrs = new HashMap<String, AttributeValue>();
			
			for(String ns : attributeNames) {
				
				AttributeValue a = item.get(ns);
				if(a != null) {
					attrs.put(ns, a);
				}
				
			}
			
			r.setSortAttributes(attrs);
			
		} else {
		
			String objectType = item.get(vitaltype).getS();
			
			r.typeCls = VitalSigns.get().getClassesRegistry().getGraphObjectClass(objectType);
			
		}
		
		return r;
		
	}

	

	/**
	 * Callback for scanSegment: pages arrive table by table, and onComplete follows the last page.
	 */
	public static interface ScanHandler {
		
		public void onResultsPage(List<GraphObject> page );
		
		public void onComplete();
		
		
	}
	
	/**
	 * Scans all segment objects
	 */
	public static void scanSegment(DynamoDBDriver driver, DynamoDBVitalSegment segment, int limit, ScanHandler handler) throws Exception {
		
		
		// Scans each available table in pages of at most limit items, converts every item, and
		// hands non-empty pages to the handler. An exception from a scan or from the handler
		// propagates, and onComplete is then not called.
		List<String> tables = CoreUtils.getAvailableTables(driver, segment);
		
		for(String table : tables) {
		
			boolean f = true;
			
			Map<String, AttributeValue> startKey = null;
			
			ScanResult result = null;
			
			// f makes the first scan run with no start key. Afterwards, a null last evaluated key
			// means the table is done.
			while(f || (startKey != null)) {
			
				f = false;
				
				ScanRequest scanRequest = new ScanRequest().withTableName(table).withLimit(limit).withExclusiveStartKey(startKey);
				
				result = driver.getClient().scan(scanRequest);
	
				//construct result objects from items attributes
				List<GraphObject> page = new ArrayList<GraphObject>();
				
				for(Map<String, AttributeValue> item : result.getItems() ) {
					
					GraphObject gObj = VitalSignsToDynamoDBBridge.dynDBToGraphObject(driver, segment, item);
	
					page.add(gObj);
					
				}
				
				startKey = result.getLastEvaluatedKey();
				
				if(page.size() > 0) handler.onResultsPage(page);
				
			}
		
		}
		
		handler.onComplete();
		
	}




	/**
	 * Counts items in every available table with full scans in pages of up to 1000, fetching only
	 * URI so pages carry little data.
	 */
	public static int getSegmentSize(DynamoDBDriver driver, DynamoDBVitalSegment segment) {

		int counter = 0;
		
		List<String> tables = CoreUtils.getAvailableTables(driver, segment);
		
		for(String table : tables) {
		
			boolean f = true;
			
			Map<String, AttributeValue> startKey = null;
			
			ScanResult result = null;
			
			while(f || (startKey != null)) {
			
				f = false;
				
				ScanRequest scanRequest = new ScanRequest().withTableName(table)
						.withLimit(1000)
						.withExclusiveStartKey(startKey)
						.withAttributesToGet("URI");
				
				result = driver.getClient().scan(scanRequest);
				
				counter += result.getItems().size();
				
				startKey = result.getLastEvaluatedKey();
				
			}
		
		}
		
		return counter;		
		
	}




	/**
	 * Checks connectivity: listing up to 10 tables tests DynamoDB, then the S3 facade is pinged.
	 * Each failure is wrapped in DynamoDBException naming the side that failed, with the bucket
	 * name for S3.
	 */
	public static void ping(DynamoDBDriver driver) throws DynamoDBException {
		
		AmazonDynamoDBClient dbClient = driver.getClient();
		
		try {
			dbClient.listTables(10);
		} catch(Exception ex) {
			throw new DynamoDBException("List first 10 tables failed: " + ex.getLocalizedMessage(), ex);
			
		}
		
		try {
			driver.getS3Facade().ping();
		} catch( Exception ex ) {
			throw new DynamoDBException("DynamoDB OK, but S3 bucket '"+driver.getS3Facade().getS3Config().getBucket() + " ' check failed: " + ex.getLocalizedMessage(), ex );
		}
		
	}


	
	/**
	 * One-object form of batchSaveObjects, with the same stages and exceptions.
	 */
	public static void saveObject(DynamoDBDriver driver, DynamoDBVitalSegment segment, GraphObject object, TransactionManager transactionManager, Transaction transaction) throws DynamoDBException {
		
		batchSaveObjects(driver, segment, Arrays.asList(object), transactionManager, transaction);
		
	}




	/**
	 * Brings property rows in line with a list of transaction operations. For DELETE on a segment
	 * with at least one indexed class, every row of the URI in the matching properties table is
	 * deleted. For PUT, distinct URIs are gathered per main table, and their current items are
	 * read back and passed to reindexGraphObjects. Deletes are written before puts are reindexed.
	 * Exceptions from reindexing are printed and swallowed, while DynamoDB client exceptions
	 * elsewhere propagate.
	 */
	public static void reindexTransactionOperationsObjects(DynamoDBDriver driver,
			List<TransactionOperation> mainOperations) {

		AmazonDynamoDBClient dc = driver.getClient();
		
		Map<String, List<WriteRequest>> userWriteRequests = null;
		
		Map<String, List<String>> putURIsMap = new HashMap<String, List<String>>();

		// Remembers the segment of each main table, needed to convert the items read back for PUT
		// operations; with several operations on one table, the last segment wins.
		Map<String, DynamoDBVitalSegment> tableToSegmentCache = new HashMap<String, DynamoDBVitalSegment>();
		
		for(TransactionOperation op: mainOperations) {

			tableToSegmentCache.put(op.mainTableName, op.segment);
			
			if(op.action == TransactionAction.DELETE) {
				
				if(!op.segment.isAtLeastOneIndexed()) {
					continue;
				}
				
				//no need to check if entry exist in the db 
				
				PropertiesTable propertiesTable = CoreUtils.getPropertiesTableForMainTable(driver, op.mainTableName);
				
				//remove from the table anyway
				QueryRequest queryRequest = new QueryRequest();
				queryRequest.withAttributesToGet("URI", "Name");
				queryRequest.withConsistentRead(false);
				Map<String, Condition> propKeyConds = new HashMap<String, Condition>();
				Condition uriCondition = new Condition();
				
				AttributeValue uriValue = new AttributeValue();
				uriValue.setS(op.URI);
				uriCondition.withAttributeValueList(uriValue);
				uriCondition.withComparisonOperator(ComparisonOperator.EQ);
				propKeyConds.put("URI", uriCondition);
				queryRequest.setKeyConditions(propKeyConds);
				queryRequest.setTableName(propertiesTable.getTable());
				QueryResult qr = dc.query(queryRequest);
				
				for(Map<String, AttributeValue> i : qr.getItems()) {
				
					if(userWriteRequests == null) userWriteRequests = new HashMap<String, List<WriteRequest>>();
					
					List<WriteRequest> reqs = userWriteRequests.get(propertiesTable.getTable());
					
					if(reqs == null) {
						reqs = new ArrayList<WriteRequest>();
						userWriteRequests.put(propertiesTable.getTable(), reqs);
					}
					
					WriteRequest wR = new WriteRequest().withDeleteRequest(new DeleteRequest().addKeyEntry("URI", i.get("URI")).addKeyEntry("Name", i.get("Name")));
					
					reqs.add(wR);

				}
				
				
			} else if(op.action == TransactionAction.PUT) {
				
				List<String> URIs = putURIsMap.get(op.mainTableName);
				if(URIs == null) {
					URIs = new ArrayList<String>();
					putURIsMap.put(op.mainTableName, URIs);
				}
				// List.contains keeps each URI once, even if it was put several times.
				if(!URIs.contains(op.URI)) {
					URIs.add(op.URI);
				}

				
			}
			
			
		}
		
		if(userWriteRequests != null) {
			
			for(Entry<String, List<WriteRequest>> ee: userWriteRequests.entrySet()) {
				
				String t = ee.getKey();
				
				List<WriteRequest> rs = ee.getValue();
					
				int j = 0;
				
				int limit = 25;
				
				do {
					
					List<WriteRequest> currentSublist = rs.subList(j, Math.min(j+limit, rs.size()));
					
					j+=limit;
					
					Map<String, List<WriteRequest>> keysMap = new HashMap<String, List<WriteRequest>>();
					
					keysMap.put(t, currentSublist);

					Map<String, List<WriteRequest>> unp = keysMap;
					
					// Uses the map overload of batchWriteItem and resends the unprocessed
					// remainder until it is empty.
					while(unp != null && unp.size() > 0) {
						
						BatchWriteItemResult writeResult = dc.batchWriteItem(unp);
							
						unp = writeResult.getUnprocessedItems();
							
					}
					
				} while( j < rs.size() );

				
				
			}
		}
		
		for(Entry<String, List<String>> ee: putURIsMap.entrySet()) {
		
			String t = ee.getKey();
			
			List<String> u = ee.getValue();
			
			//retrieve objects and put them through reindex
			int limit = 100;
			
			DynamoDBVitalSegment segment = tableToSegmentCache.get(t);
			
			// Each key of putURIsMap was cached at the top of the first loop, so this throws only
			// if an operation carried a null segment.
			if(segment == null) throw new RuntimeException("Segment not cached for table: " + t );
			
			// Pages of 100 URIs. Each page is read back with unprocessed keys retried, then
			// reindexed as one group.
			for( int j = 0; j < u.size(); ) {
				
				List<GraphObject> objs = new ArrayList<GraphObject>();
				
				List<String> urisSublist = u.subList(j, Math.min(j+limit, u.size()));
				
				j+=limit;
				
				Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
				
				List<Map<String,AttributeValue>> keys = new ArrayList<Map<String,AttributeValue>>();
				
				for(String uri : urisSublist) {
			
					Map<String,AttributeValue> attr = new HashMap<String, AttributeValue>();
					attr.put("URI", new AttributeValue().withS(uri));
					keys.add(attr);
				
				}
				
		        KeysAndAttributes keysAndAttributes = new KeysAndAttributes();
		        keysAndAttributes.setKeys(keys);
		        
		        requestItems.put(t, keysAndAttributes);
		        
				BatchGetItemResult result = null;
				
				while(requestItems != null && requestItems.size() > 0) {
					
					BatchGetItemRequest batchRequest = new BatchGetItemRequest(requestItems);

	                // Execute batch get call
	                result = dc.batchGetItem(batchRequest);

	                Set<Entry<String, List<Map<String, AttributeValue>>>> entries = result.getResponses().entrySet();
	                
	                for(Entry<String, List<Map<String, AttributeValue>>> table2items : entries ) {
	                	
	                	for(Map<String, AttributeValue> item : table2items.getValue()) {
	                		
	                		GraphObject gObj = VitalSignsToDynamoDBBridge.dynDBToGraphObject(driver, segment, item);
	                		// Items that the converter maps to null are skipped.
	                		if(gObj != null) {
	                			objs.add(gObj);
	                		}
	                		
	                	}
	                	
	                    
	                }
	                
	                requestItems = result.getUnprocessedKeys();
						   
				}
				
				if(objs.size() > 0) {
					try {
						// Every URI is looked up, so old property rows the committed version lacks
						// are removed.
						reindexGraphObjects(driver, segment, objs, new HashSet<String>(urisSublist));
					} catch( DynamoDBException e) {
						e.printStackTrace();
						//not too much I can do here, keep silent
					}
					
				}

				
			}
			
		}

		
		
	}

	
}
