/*
 * Pages through a segment's DynamoDB tables as one joined sequence and returns the offset and
 * limit window of an export query as graph objects. A per-segment instance is kept in
 * segmentToImpl until purgeCache drops it. It learns each table's item count once a scan reaches
 * that table's end, and it keeps scan continuation keys in an LRU map, so later pages can skip
 * whole tables or resume near the offset. export builds or reuses that instance, calls _export,
 * and wraps the page in a ResultList with a score of 1 per object.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.core.VitalSignsToDynamoDBBridge;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.QueryTime;
import ai.vital.vitalservice.query.ResultElement;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalExportQuery;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.properties.Property_hasProvenance;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.amazonaws.services.dynamodbv2.model.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.LRUMap;

public class ExportQueryImpl {

	/**
	 * Keyed by CoreUtils.getTableNamePrefix. An entry keeps its learned counts and scan keys until
	 * purgeCache removes it, and the next export then rebuilds them from scratch.
	 */
	public static Map<String, ExportQueryImpl> segmentToImpl = Collections.synchronizedMap(new HashMap<String, ExportQueryImpl>());
	
	/**
	 * Keys are "prefix/k", where k is the zero-based position of the last item scanned in that
	 * table. The value is the DynamoDB continuation key, so a scan started from it begins at
	 * position k + 1. The map holds at most 10000 entries and drops the least recently used; every
	 * access synchronizes on the map itself.
	 */
	Map<String, Map<String, AttributeValue>> lru = new LRUMap(10000);
	
	List<Class<? extends GraphObject>> availableTypes;
	
	List<String> availableTables;
	
	DynamoDBVitalSegment segment;
	
	private ExportQueryImpl() {
		
	}


	public static boolean purgeCache(DynamoDBDriver driver, DynamoDBVitalSegment segment) {
		String tableNamePrefix = CoreUtils.getTableNamePrefix(driver, segment);
		return segmentToImpl.remove(tableNamePrefix) != null;
	}
	
	
	
	public static ResultList export(DynamoDBDriver driver, DynamoDBVitalSegment segment, VitalExportQuery query) {
		return export(driver, segment, query, null);
	}
	
	public static ResultList export(DynamoDBDriver driver, DynamoDBVitalSegment segment,
			VitalExportQuery query, QueryStats stats) {
		
		long s = System.currentTimeMillis();
		
		String tableNamePrefix = CoreUtils.getTableNamePrefix(driver, segment);
		
		//check the available types
		ExportQueryImpl impl = segmentToImpl.get(tableNamePrefix); 
		if(impl == null) {
			impl = new ExportQueryImpl();
			
			impl.segment = segment;
			
			impl.availableTypes = CoreUtils.getAvailableBaseTypes(segment);
			impl.availableTables = CoreUtils.getAvailableTables(driver, segment);
			
			// Fills counts and prefixes in the same order as availableTypes, so index i of each
			// list, and of availableTables as _export reads it, refers to one table. A prefix is
			// the class's simple name with its first six characters removed, then lowercased; a
			// name shorter than six characters throws here.
			for(Class c : impl.availableTypes) {
				impl.counts.add(null);
				String prefix = c.getSimpleName().substring(6).toLowerCase();
				impl.prefixes.add(prefix);
			}
			
			segmentToImpl.put(tableNamePrefix, impl);
		}
		
		ResultsPage page = impl._export(driver, query, stats);
		
		ResultList rl = new ResultList();
		rl.setLimit(query.getLimit());
		rl.setOffset(query.getOffset());
		
		for(GraphObject g : page.gos) {
			rl.getResults().add(new ResultElement(g, 1d));
		}
		
		rl.setTotalResults(page.total);
		
		rl.setQueryStats(stats);
		
		if(stats != null) {
			stats.setQueryTimeMS(System.currentTimeMillis() - s);
		}
		
		return rl;
	}

	
	/**
	 * Item count per table, null until a scan of that table has reached its last key. Once set, it
	 * stays for the life of the cached instance.
	 */
	List<Integer> counts = new ArrayList<Integer>();
	List<String> prefixes = new ArrayList<String>();
	
	
	
	public static class ResultsPage {
		
		public List<GraphObject> gos;
		
		public Integer total;
		
	}
	
	
	/**
	 * Walks the tables in order and skips whole tables whose known counts lie before the offset,
	 * then scans onward until limit positions have been read. read is shared across tables, so a
	 * page that runs past one table's end continues at position 0 of the next.
	 */
	public ResultsPage _export(DynamoDBDriver driver, VitalExportQuery query, QueryStats stats) {
		
		List<Integer> req = new ArrayList<Integer>();
		
		for(int i = 0 ; i < availableTypes.size(); i++) {
			req.add(i);
		}
		
		int offset = query.getOffset();
		int limit = query.getLimit();
		
		List<GraphObject> objects = new ArrayList<GraphObject>();
		
		//positions of the page read so far, including items the dataset filter dropped
		int read = 0;
		
		ResultsPage page = new ResultsPage();
		page.gos = objects;
		
		for(int i = 0; i < req.size(); i++) {
			int idx = req.get(i);
			int precedingCount = 0;
			
			// Gives this table's start within the joined sequence. For example, with an offset of
			// 25 and a first table counted at 10, that table is skipped and the second gets a
			// scanOffset of 15.
			for(int j = i - 1; j >= 0; j--) {
				precedingCount += counts.get(req.get(j));
			}
			
			Integer c = counts.get(idx);
			if(c != null && precedingCount + c <= offset) {
				continue;
			}
			
			//meaning performing scan for that table
			int scanOffset = offset - precedingCount;
			if(scanOffset < 0) {
				scanOffset = 0;
			}
			
			//look for max lru index
			Integer bestLruIndex = null;
			Map<String, AttributeValue> exclusiveStartKey = null;
			
			String prefix = prefixes.get(i);
			// Picks the cached key with the largest position below scanOffset, so a resumed scan
			// never passes the offset. With keys at 4 and 9 and a scanOffset of 7, the key at 4 is
			// used and liso starts at 5.
			if(scanOffset > 0) {
				synchronized(lru) {
					for(Map.Entry<String, Map<String, AttributeValue>> entry : lru.entrySet()) {
						String key = entry.getKey();
						int slash = key.indexOf('/');
						String entryPrefix = key.substring(0, slash);
						if(!prefix.equals(entryPrefix)) {
							continue;
						}
						
						Integer lruIndex = Integer.parseInt(key.substring(slash + 1));
						
						if(lruIndex < scanOffset) {
							if(bestLruIndex == null || lruIndex > bestLruIndex) {
								bestLruIndex = lruIndex;
								exclusiveStartKey = entry.getValue();
							}
						}
					}
				}
				
			}
			
			boolean moreToScan = true;
			int liso = 0;
			if(bestLruIndex != null) {
				liso = bestLruIndex + 1;
			}
			
			while(moreToScan) {
				
				int lim = limit;
				
				// A scan is in-page when liso has reached scanOffset and the page still has positions
				// to read. Otherwise a COUNT-only scan skips ahead, capped at the distance to
				// scanOffset when that is below limit. For example, scanOffset 7, liso 4 and limit
				// 10 give a skip scan of 3.
				boolean inPage = scanOffset <= liso && read < limit;
				
				if(inPage) {
					lim = limit - read;
				} else { 
					
					if(scanOffset - liso < limit) {
						lim = scanOffset - liso;
					}
				}
				
				String currentTable = availableTables.get(idx);
				
				
				ScanRequest scanRequest = new ScanRequest(currentTable);
				
				scanRequest.setLimit(lim);
				
				scanRequest.setExclusiveStartKey(exclusiveStartKey);
				
				// A COUNT select returns no items but still yields a continuation key, moving
				// toward the offset without converting items.
				if(!inPage) {
					scanRequest.withSelect(Select.COUNT);
				}
				
				long q = System.currentTimeMillis();
				
				ScanResult result = driver.getClient().scan(scanRequest);
				
				if(stats != null) {
					
					long queryTime = stats.addDatabaseTimeFrom(q);
					
					if(stats.getQueriesTimes() != null) {
						
						stats.getQueriesTimes().add(new QueryTime("scan operation", result.toString(), queryTime));
						
					}
					
				}
				
				liso += result.getScannedCount();
				
				exclusiveStartKey = result.getLastEvaluatedKey();
				
				if(exclusiveStartKey == null) {
					moreToScan = false;
					//set the count
					if(c == null) {
						// Only the scan that reaches the table's end learns its size, and only
						// when no count was known yet.
						counts.set(idx, liso);
					}
				} else {
					//push it to lru
					synchronized(lru) {
						// Stores the key under the position of the last item scanned, which
						// matches the bestLruIndex + 1 rule used when reading it back.
						lru.put(prefixes.get(idx)+ '/' + (liso - 1), exclusiveStartKey);
					}
				}
				
				if(inPage) {
					
					// read counts scanned positions, not kept objects, so items dropped by the
					// dataset filter still use up the page.
					read += result.getScannedCount();
					
					for(Map<String, AttributeValue> item : result.getItems()) {
						GraphObject g = VitalSignsToDynamoDBBridge.dynDBToGraphObject(driver, segment, item);
		
						if(query.getDatasetURI() != null) {
							
							if(!query.getDatasetURI().equals(g.getRaw(Property_hasProvenance.class))) {
								g = null;
							}
							
						}
						
						if(g != null) {
							objects.add(g);
						}
						
					}
				}
				
				// Returns as soon as all positions of the page are read, even when a scan stopped
				// short of its limit (1 MB cap) or the dataset filter dropped some. Later tables are
				// not scanned, so their counts may stay null.
				if(read == limit) {
					
					//we got it
					page.total = getTotalResults(req);
					
					return page;
				}
				
			}
			
		}
		
		//check totals
		page.total = getTotalResults(req);
		
		return page;
		
	}
	
	
	/**
	 * Returns 0 when any table's count is still null, so an unknown total and an empty segment
	 * look the same to the caller.
	 */
	private Integer getTotalResults(List<Integer> req) {
		boolean allCountsKnown = true;
		int t = 0;
		for(int i = 0; i < req.size(); i++) {
			int idx = req.get(i);
			Integer count = counts.get(idx);
			
			if(count == null) {
				allCountsKnown = false;
				break;
			}
			
			t += count;
		}
		
		return allCountsKnown ? t: 0;
	}
	
}
