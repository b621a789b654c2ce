/* Stand-in for the client-side DynamoDB transactions library's Transaction: written from this project's callers, called members only. */
package com.amazonaws.services.dynamodbv2.transactions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.codehaus.jackson.map.ObjectMapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.transactions.exceptions.TransactionException;

/*
 * Each putItem/deleteItem adds one JSON document to the record's binary set _TxR:
 * {"type":"PutItem","rid":<n>,"request":{"tableName":..,"item":{<name>:{"s":..}, ..}}} or
 * {"type":"DeleteItem","rid":<n>,"request":{"tableName":..,"key":{..}}}. Attribute values are
 * written as {"s"|"n"|"ss"|"ns": value}.
 * commit() marks the record COMMITTED, applies the requests in rid order and deletes the record;
 * rollback() marks it ROLLED_BACK and deletes it.
 */
public class Transaction {

	public enum IsolationLevel {
		/**
		 * This stub has only COMMITTED; the library's IsolationLevel also offers other levels,
		 * such as UNCOMMITTED.
		 */
		COMMITTED
	}

	private static final ObjectMapper mapper = new ObjectMapper();

	private final String id;

	private final TransactionManager manager;

	private int nextRid;

	Transaction(String id, TransactionManager manager, int nextRid) {
		this.id = id;
		this.manager = manager;
		this.nextRid = nextRid;
	}

	public String getId() {
		return id;
	}

	/**
	 * The item is not written to its table, or locked there, until commit(); it is only recorded
	 * in the transaction's record. The library instead locks the item and writes it at once,
	 * saving the old image for rollback.
	 */
	public void putItem(PutItemRequest request) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("tableName", request.getTableName());
		r.put("item", toJson(request.getItem()));
		addRequest("PutItem", r);
	}

	public void deleteItem(DeleteItemRequest request) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("tableName", request.getTableName());
		r.put("key", toJson(request.getKey()));
		addRequest("DeleteItem", r);
	}

	/** The item as this transaction left it: its own last put or delete, else the committed item. */
	public GetItemResult getItem(GetItemRequest request) {
		// No read lock is taken on the item, so other transactions can still write it before this
		// one ends, unlike the library, whose transactional reads lock the item.
		boolean found = false;
		Map<String, AttributeValue> item = null;
		for(Map<String, Object> rec : loadRequests()) {
			Map<String, Object> r = castMap(rec.get("request"));
			if(!request.getTableName().equals(r.get("tableName"))) continue;
			boolean put = "PutItem".equals(rec.get("type"));
			Map<String, AttributeValue> m = fromJson(castMap(r.get(put ? "item" : "key")));
			if(matches(request.getKey(), m)) {
				found = true;
				item = put ? m : null;
			}
		}
		if(found) return new GetItemResult().withItem(item);
		return client().getItem(request.clone().withConsistentRead(true));
	}

	public void commit() {
		if(!markRecord(TransactionManager.COMMITTED)) {
			String state = readState();
			// COMMITTED here means an earlier commit stopped before finishing; it is completed.
			if(!TransactionManager.COMMITTED.equals(state)) throw new TransactionException("Transaction " + id + " cannot be committed: " + (state == null ? "not found" : state));
		}
		finishCommit();
	}

	public void rollback() {
		if(!markRecord(TransactionManager.ROLLED_BACK)) {
			String state = readState();
			if(state == null) throw new TransactionException("Transaction " + id + " not found, already finished");
			if(TransactionManager.COMMITTED.equals(state)) {
				finishCommit();
				throw new TransactionException("Transaction " + id + " was already committed");
			}
		}
		client().deleteItem(manager.getTransactionTableName(), recordKey());
	}

	private void finishCommit() {
		for(Map<String, Object> rec : loadRequests()) {
			Map<String, Object> r = castMap(rec.get("request"));
			String table = (String) r.get("tableName");
			if("PutItem".equals(rec.get("type"))) {
				client().putItem(new PutItemRequest(table, fromJson(castMap(r.get("item")))));
			} else if("DeleteItem".equals(rec.get("type"))) {
				client().deleteItem(new DeleteItemRequest(table, fromJson(castMap(r.get("key")))));
			}
		}
		client().deleteItem(manager.getTransactionTableName(), recordKey());
	}

	private void addRequest(String type, Map<String, Object> request) {
		Map<String, Object> rec = new LinkedHashMap<String, Object>();
		rec.put("type", type);
		rec.put("rid", nextRid);
		rec.put("request", request);
		byte[] doc;
		try {
			doc = mapper.writeValueAsBytes(rec);
		} catch(IOException e) {
			throw new RuntimeException(e);
		}
		Map<String, AttributeValue> values = new HashMap<String, AttributeValue>();
		values.put(":r", new AttributeValue().withBS(ByteBuffer.wrap(doc)));
		values.put(":p", new AttributeValue().withS(TransactionManager.PENDING));
		Map<String, String> names = names();
		names.put("#r", TransactionManager.TX_REQUESTS);
		try {
			client().updateItem(new UpdateItemRequest()
				.withTableName(manager.getTransactionTableName())
				.withKey(recordKey())
				.withUpdateExpression("ADD #r :r")
				.withConditionExpression("#s = :p")
				.withExpressionAttributeNames(names)
				.withExpressionAttributeValues(values));
		} catch(ConditionalCheckFailedException e) {
			throw new TransactionException("Transaction " + id + " is not pending (finished or not found)");
		}
		nextRid++;
	}

	/** Moves the record from PENDING to the given state; false if it was not PENDING (or is gone). */
	private boolean markRecord(String state) {
		Map<String, AttributeValue> values = new HashMap<String, AttributeValue>();
		values.put(":n", new AttributeValue().withS(state));
		values.put(":p", new AttributeValue().withS(TransactionManager.PENDING));
		try {
			client().updateItem(new UpdateItemRequest()
				.withTableName(manager.getTransactionTableName())
				.withKey(recordKey())
				.withUpdateExpression("SET #s = :n")
				.withConditionExpression("#s = :p")
				.withExpressionAttributeNames(names())
				.withExpressionAttributeValues(values));
			return true;
		} catch(ConditionalCheckFailedException e) {
			return false;
		}
	}

	private Map<String, AttributeValue> readRecord() {
		return client().getItem(new GetItemRequest(manager.getTransactionTableName(), recordKey()).withConsistentRead(true)).getItem();
	}

	private String readState() {
		Map<String, AttributeValue> item = readRecord();
		return item != null && item.get(TransactionManager.TX_STATE) != null ? item.get(TransactionManager.TX_STATE).getS() : null;
	}

	/** The recorded requests in the order they were made. */
	private List<Map<String, Object>> loadRequests() {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		Map<String, AttributeValue> item = readRecord();
		if(item == null || item.get(TransactionManager.TX_REQUESTS) == null) return l;
		for(ByteBuffer bb : item.get(TransactionManager.TX_REQUESTS).getBS()) {
			try {
				l.add(castMap(mapper.readValue(bytes(bb), LinkedHashMap.class)));
			} catch(IOException e) {
				throw new TransactionException("Unreadable request in transaction " + id + ": " + e.getMessage());
			}
		}
		Collections.sort(l, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(((Number) a.get("rid")).longValue(), ((Number) b.get("rid")).longValue());
			}
		});
		return l;
	}

	private AmazonDynamoDBClient client() {
		return manager.getClient();
	}

	private Map<String, AttributeValue> recordKey() {
		Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
		key.put(TransactionManager.TX_ID, new AttributeValue().withS(id));
		return key;
	}

	private static Map<String, String> names() {
		Map<String, String> n = new HashMap<String, String>();
		n.put("#s", TransactionManager.TX_STATE);
		return n;
	}

	private static boolean matches(Map<String, AttributeValue> key, Map<String, AttributeValue> item) {
		for(Entry<String, AttributeValue> e : key.entrySet()) {
			if(!e.getValue().equals(item.get(e.getKey()))) return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> castMap(Object o) {
		return (Map<String, Object>) o;
	}

	private static byte[] bytes(ByteBuffer bb) {
		ByteBuffer d = bb.duplicate();
		byte[] a = new byte[d.remaining()];
		d.get(a);
		return a;
	}

	private static Map<String, Object> toJson(Map<String, AttributeValue> item) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for(Entry<String, AttributeValue> e : item.entrySet()) m.put(e.getKey(), toJson(e.getValue()));
		return m;
	}

	/** The project's items hold strings, numbers and sets of them. */
	private static Map<String, Object> toJson(AttributeValue v) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		// A value of any other type, such as binary, boolean, map or list, is recorded as an empty
		// object and comes back as an empty AttributeValue at commit. The library keeps such
		// values.
		if(v.getS() != null) m.put("s", v.getS());
		else if(v.getN() != null) m.put("n", v.getN());
		else if(v.getSS() != null) m.put("ss", v.getSS());
		else if(v.getNS() != null) m.put("ns", v.getNS());
		return m;
	}

	private static Map<String, AttributeValue> fromJson(Map<String, Object> item) {
		Map<String, AttributeValue> m = new HashMap<String, AttributeValue>();
		for(Entry<String, Object> e : item.entrySet()) m.put(e.getKey(), value(castMap(e.getValue())));
		return m;
	}

	@SuppressWarnings("unchecked")
	private static AttributeValue value(Map<String, Object> j) {
		AttributeValue v = new AttributeValue();
		if(j.containsKey("s")) v.setS((String) j.get("s"));
		else if(j.containsKey("n")) v.setN((String) j.get("n"));
		else if(j.containsKey("ss")) v.setSS((List<String>) j.get("ss"));
		else if(j.containsKey("ns")) v.setNS((List<String>) j.get("ns"));
		return v;
	}

}
