/*
 * Stores and queries graph objects in DynamoDB, where each segment is a set of tables sharing one
 * name prefix, and adds optional DynamoDB transactions on top. The constructor builds a
 * transaction manager only when the driver's transaction config enables it. `createTransaction`
 * registers each new transaction in `txMap` under its id. The save and delete methods resolve a
 * `VitalTransaction` to that registered transaction through its transaction-ID property.
 * `commitTransaction` and `rollbackTransaction` remove the entry again. Reads walk the given
 * segments in list order. Select, export and graph queries first map the query's own segments onto
 * the supplied DynamoDB segments and then hand off to the query classes.
 */
package ai.vital.service.dynamodb;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreOperations;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.query.BulkExportImpl;
import ai.vital.dydb.query.BulkImportImpl;
import ai.vital.dydb.query.DynamoDBGraphObjectResolver;
import ai.vital.dydb.query.DynamodDBResultsProvider;
import ai.vital.dydb.query.ExportQueryImpl;
import ai.vital.dydb.query.SelectQueryImpl;
import ai.vital.dydb.transactions.TransactionsConfig;
import ai.vital.dydb.transactions.TransactionsUtils;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalservice.query.CollectStats;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.ResultElement;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalExportQuery;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQuery;
import ai.vital.vitalservice.query.VitalGraphQueryElement;
import ai.vital.vitalservice.query.VitalGraphQueryTypeCriterion;
import ai.vital.vitalservice.query.VitalQuery;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.VitalTransaction;
import ai.vital.vitalsigns.model.properties.Property_hasSegmentID;
import ai.vital.vitalsigns.model.properties.Property_hasTransactionID;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.query.graph.GraphQueryImplementation;
import ai.vital.vitalsigns.utils.StringUtils;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.transactions.Transaction;
import com.amazonaws.services.dynamodbv2.transactions.TransactionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


public class DynamoDBServiceImpl {
	
	/**
	 * Stays null when transactions are disabled; the transaction methods then throw, and data
	 * operations pass the null on to `CoreOperations`.
	 */
	TransactionManager txManager = null;
	
	/**
	 * Maps transaction id to live transaction, synchronized for concurrent callers; an entry is
	 * added by `createTransaction` and removed only after a commit or rollback call returns
	 * normally.
	 */
	Map<String, Transaction> txMap = Collections.synchronizedMap(new HashMap<String, Transaction>());

	private DynamoDBDriver driver;
	
	/**
	 * A driver without a transaction config is rejected outright. With transactions enabled, both
	 * table names must be non-empty, and the library is asked to verify that both tables exist
	 * before the instance is usable.
	 */
	private DynamoDBServiceImpl(DynamoDBDriver driver) {
		this.driver = driver;
		
		AmazonDynamoDBClient client = driver.getClient();
		
		TransactionsConfig txConfig = driver.getTxConfig();
		
		if(txConfig == null) throw new RuntimeException("Driver not ready, no tx config");
		
		if(txConfig.getTxEnabled()) {
		
			if(StringUtils.isEmpty(txConfig.getTransactionsImagesTableName())) throw new RuntimeException("No transactions images table name");
			if(StringUtils.isEmpty(txConfig.getTransactionsTableName())) throw new RuntimeException("No transactions table name");
				
			
			txManager = new TransactionManager(client,
					txConfig.getTransactionsTableName(),        // Transactions table name
					txConfig.getTransactionsImagesTableName() );  // Transactions images table name
	
	        TransactionManager.verifyTransactionTablesExist(client,
	        		txConfig.getTransactionsTableName(),
	        		txConfig.getTransactionsImagesTableName());
		}
	}
	
	/**
	 * The stack check runs before the constructor, so a disallowed caller gets a
	 * `SecurityException` before any client or table work happens.
	 */
	public static DynamoDBServiceImpl create(DynamoDBDriver driver) {
		securityCheck();
		return new DynamoDBServiceImpl(driver);
	}
	
	/**
	 * Passes if any frame on the current call stack belongs to one of the listed classes; the
	 * match is by exact class name, and one matching frame anywhere in the stack is enough. This
	 * class is not listed, as its own frames are always on the stack.
	 */
	protected static void securityCheck() throws SecurityException {
		
		
		Set<String> allowedFactories = new HashSet<String>(Arrays.asList(
				"ai.vital.vitalservice.factory.VitalServiceFactory", 
				"ai.vital.vitalservice.superadmin.factory.VitalServiceSuperAdminFactory"));
		
		Set<String> allowedClasses = new HashSet<String>(Arrays.asList(
				"ai.vital.dydb.query.SingleSegmentGraphQueryTest",
				"ai.vital.service.dynamodb.DynamoDBServiceCRUDImplTest",
				"ai.vital.service.dynamodb.DynamoDBServiceGraphQueryImplTest",
				"ai.vital.service.dynamodb.DynamoDBServiceImplTest",
				"ai.vital.service.dynamodb.DynamoDBServiceSelectQueriesImplTest",
				"ai.vital.dydb.query.ExportQueryImplTest"));
		
		// Each frame's class name is compared exactly, so a subclass or a differently named
		// wrapper of a listed class does not pass.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		if(stackTrace == null) stackTrace = new StackTraceElement[0];
		
		boolean isAllowed = false;
		for(StackTraceElement e : stackTrace) {
			if(allowedFactories.contains( e.getClassName() ) || allowedClasses.contains(e.getClassName())) {
				isAllowed = true;
				break;
			}
		}
		
		if(!isAllowed) throw new SecurityException("Cannot instantiate dynamodb low level service outside of classes: " + allowedFactories);
	}
	
	/**
	 * Returns null unless stats collection is normal or detailed. Normal gives a stats object with
	 * a null queries-times list. Detailed gives an empty list that the query code fills with
	 * per-query times.
	 */
	private QueryStats initStatsObject(VitalQuery query) {

		QueryStats stats = null;
		
		if(query.getCollectStats() == CollectStats.normal || query.getCollectStats() == CollectStats.detailed) {
			stats = new QueryStats();
		}
				
		if(query.getCollectStats() == CollectStats.detailed) {
			stats.setQueriesTimes(new ArrayList<>());
		} else {
			if(stats != null) { 
				stats.setQueriesTimes(null);
			}
		}
		
		return stats;
	}
	
	/**
	 * An existing `DynamoDBException` is returned unchanged so errors are not nested twice.
	 * Anything else, including `NullPointerException`, is wrapped with its localized message and
	 * kept as the cause.
	 */
	private DynamoDBException toDynamoDBException(Throwable e) throws DynamoDBException {
		
		if(e instanceof DynamoDBException) return (DynamoDBException) e;
		
		return new DynamoDBException(e.getLocalizedMessage(), e);
		
	}

	/*
	 * ---------------------------------- service functions
	 */
	
	public List<String> getAllSegments() throws DynamoDBException {
		
		// A set is used because one segment owns a table per graph type, so several tables decode
		// to the same segment URI. For example, tables `<prefix>X__Edge` and `<prefix>X__Node`
		// both yield the URI decoded from `X`. The result is sorted for stable output.
		Set<String> segmentURIs = new HashSet<String>();
		
		Collection<String> tables = CoreUtils.getAllTables(driver);
		
		for(String t : tables) {
			
			String segmentPrefix = t;
			
			// A single table lacking the driver's prefix aborts the whole listing with an
			// exception rather than being skipped.
			if(!segmentPrefix.startsWith(driver.getTablesPrefix())) throw new DynamoDBException("table name expected to start with: " + driver.getTablesPrefix() + " - " + segmentPrefix);
			
			segmentPrefix = segmentPrefix.substring(driver.getTablesPrefix().length());
			
			// Only main object tables name a segment; the properties table and others are skipped.
			boolean validMatch = false;
			
			for(Class<?> c : CoreUtils.graphTypes) {
				
				// Drops the first six characters of the type's simple name, as the table names
				// do. For example, VITAL_Edge gives the table suffix "__Edge".
				String sc = c.getSimpleName().substring(6);
				
				String suffix = "__" + sc;
				
				// The first graph type whose suffix matches decides the cut, and later types are
				// not tried for this table.
				if(segmentPrefix.endsWith(suffix)) {
					segmentPrefix = segmentPrefix.substring(0, segmentPrefix.length() - (suffix.length()));
					validMatch = true;
					break;
				}
				
			}
			
			// Tables matching no graph-type suffix are ignored and contribute no segment.
			if(validMatch) {
				
				String segmentURI = CoreUtils.decodeSegmentURI(segmentPrefix);
				
				segmentURIs.add(segmentURI);
			}
			
		}
		
		ArrayList<String> segmentURIsList = new ArrayList<String>(segmentURIs);
		Collections.sort(segmentURIsList);
		
		return segmentURIsList;
				
	}

	/**
	 * Creates the segment's tables and returns the same segment object; any failure reaches the
	 * caller as a `DynamoDBException`.
	 */
	public DynamoDBVitalSegment addSegment(DynamoDBVitalSegment segment) throws DynamoDBException {
		try {
			CoreUtils.createSegmentTables(driver, segment);
		} catch(Exception e) {
			throw toDynamoDBException(e);
		}
		return segment;
	}

	/**
	 * Existence is decided by the segment URI appearing in the table listing. Data tables are
	 * dropped only when asked. The cached export implementation for the segment's table prefix is
	 * discarded in both cases, so a later export does not reuse it.
	 */
	public void removeSegment(DynamoDBVitalSegment segment, boolean alsoDeleteData) throws DynamoDBException {

		if( ! getAllSegments().contains(segment.getSegment().getURI())) throw new DynamoDBException("Segment not found: " + segment.getSegment().getURI() +  " id:" + segment.getID());
		
		if(alsoDeleteData) {
			CoreUtils.deleteSegmentTables(driver, segment);
		}
		
		ExportQueryImpl.segmentToImpl.remove(CoreUtils.getTableNamePrefix(driver, segment));

	}

	public void open() throws DynamoDBException {
		/*NOOP*/
	}

	public void close() throws DynamoDBException {
		/*NOOP*/
	}

	/**
	 * Segments are tried in list order and the first hit wins, so a URI present in two segments
	 * resolves to the earlier one. Null is returned when no segment holds it or the list is empty.
	 */
	public GraphObject get(List<DynamoDBVitalSegment> segments, URIProperty uri)
			throws DynamoDBException {
		
		GraphObject o = null;
		
		for(DynamoDBVitalSegment s : segments) {
		
			o = CoreOperations.getObject(driver, s, uri.get(), txManager);
			if(o != null) break;
		}
		
		return o;
	}

	/**
	 * Works on a copy of the URIs, so the caller's collection is left as is. Each segment is asked
	 * only for URIs not yet found. For example, with [a, b, c] and the first segment returning a,
	 * the next segment is queried for [b, c]. Results follow segment order, not input order.
	 */
	public List<GraphObject> getBatch(List<DynamoDBVitalSegment> segments,
			Collection<String> uriStrings) throws Exception {

		Collection<String> remainingURIs = new ArrayList<String>(uriStrings);
		
		List<GraphObject> results = new ArrayList<GraphObject>(remainingURIs.size());
		
		for(DynamoDBVitalSegment s : segments) {
			
			List<GraphObject> ret = CoreOperations.getBatchObjects(driver, s, remainingURIs, txManager, true, null);
			
			if(ret != null) {
				
				results.addAll(ret);
				
				for(GraphObject g : ret) {
					remainingURIs.remove(g.getURI());
				}
				
			}
			
			// Stops early once every requested URI has been matched, sparing calls to the
			// remaining segments.
			if(remainingURIs.size() < 1) break;
			
		}
		
		return results;
	}

	/**
	 * The transaction is resolved first, so an unknown transaction fails before any validation.
	 * The object must have a URI and a type the segment can store. It must also not already exist
	 * in any other listed segment, matched by URI; the target segment itself is skipped, so saving
	 * an existing object there overwrites it.
	 */
	public GraphObject save(VitalTransaction vt, DynamoDBVitalSegment segment, GraphObject object,
			List<DynamoDBVitalSegment> existingSegments)
			throws DynamoDBException {
		
		try {

			Transaction tx = tx(vt);
			
			if(segment == null) throw new NullPointerException("target segment cannot be null");
			if(StringUtils.isEmpty(object.getURI())) throw new NullPointerException("graph object's URI cannot be null or empty");
			
			if(!CoreUtils.canStoreGraphObject(segment, object)) throw new DynamoDBException("Segment URI: "+segment.getURI() + " id: " + segment.getID() + " cannot store object of type: " + object.getClass().getCanonicalName() + " (base class: " + CoreUtils.getBaseGraphObjectClazz(object) + ")");
			
			for(int i = 0 ; i < existingSegments.size(); i++) {
				DynamoDBVitalSegment s = existingSegments.get(i);
				if(s.getURI().equals(segment.getURI())) continue;
				if(CoreOperations.containsURI(driver, s, object.getURI(), txManager)) throw new DynamoDBException("Object with URI: "+object.getURI()+" already found in another segment: "+s.getID());
			}
			
			//now try to save
			CoreOperations.batchSaveObjects(driver, segment, Arrays.asList(object), txManager, tx);
			
			return object;
		} catch (Exception e) {
			throw toDynamoDBException(e);
		}
	}

	/**
	 * Returns null, meaning no transaction, for null, the `NO_TRANSACTION` constant, or any object
	 * with that constant's URI. Otherwise the object must carry a transaction ID that was created
	 * here and is not yet committed or rolled back.
	 */
	private Transaction tx(VitalTransaction vt) throws Exception {
		if(vt == null || vt == VitalServiceConstants.NO_TRANSACTION || vt.getURI().equals(VitalServiceConstants.NO_TRANSACTION.getURI())) return null;
		
		String txId = vt.getRaw(Property_hasTransactionID.class);
		
		if(txId == null) throw new Exception("No transactionID in a transaction object");
		Transaction tx = txMap.get(txId);
		if(tx == null) throw new Exception("Transaction not found: " + txId);
		return tx;
	}

	/**
	 * All objects are validated before any write, so one null object, empty URI or unstorable type
	 * makes the call save nothing. The cross-segment check then costs one lookup per object for
	 * each other segment. The result lists every object with score 1.0, and the total equals the
	 * input size.
	 */
	public ResultList save(VitalTransaction vt, DynamoDBVitalSegment segment,
			List<GraphObject> objects,
			List<DynamoDBVitalSegment> existingSegments) throws DynamoDBException {

		Transaction tx = null;
		
		try {
			
			tx = tx(vt);
			
			getAllSegments();
			
			if(segment == null) throw new NullPointerException("target segment cannot be null");
			
			Set<String> toSaveIds = new HashSet<String>(); 
			
			//pre-save checks
			for(int i = 0; i < objects.size(); i++) {
				
				GraphObject o = objects.get(i);
				
				if(o == null) throw new NullPointerException("one of graph object is null, index: " + i);
				if(StringUtils.isEmpty(o.getURI())) throw new NullPointerException("one of graph objects's URI is null or empty, index: " + i);
				
				if(!CoreUtils.canStoreGraphObject(segment, o)) throw new DynamoDBException("Segment URI: "+segment.getURI() + " id: " + segment.getID() + " cannot store object of type: " + o.getClass().getCanonicalName() + " (base class: " + CoreUtils.getBaseGraphObjectClazz(o) + ")");
				
				toSaveIds.add(o.getURI());
			}
			
			//all objects vs all segments check
			for(DynamoDBVitalSegment s : existingSegments) {
				if(s.getURI().equals(segment.getURI())) continue;
				for(int i = 0 ; i <objects.size(); i++ ) {
					GraphObject go = objects.get(i);
					if(CoreOperations.containsURI(driver, s, go.getURI(), txManager)) throw new DynamoDBException("Object with URI: "+go.getURI()+" already found in another segment URI: "+s.getURI() + " id: "+s.getID());
				}
			}
			
			//now try to save
			CoreOperations.batchSaveObjects(driver, segment, objects, txManager, tx);
			
			ResultList results = new ResultList();
			for(GraphObject o : objects) {
				results.getResults().add(new ResultElement(o, 1D));
			}
			results.setTotalResults(objects.size());
			
			return results;
		} catch (Exception e) {
			e.printStackTrace();
			throw toDynamoDBException(e);
		} 
	}

	/**
	 * Empties a segment by dropping and recreating its tables, outside any transaction. The number
	 * of removed objects is not known, so successes is reported as 0.
	 */
	public VitalStatus deleteAll(DynamoDBVitalSegment segment)
			throws DynamoDBException {
		
		CoreUtils.deleteSegmentTables(driver, segment);
		CoreUtils.createSegmentTables(driver, segment);
		
		VitalStatus status = VitalStatus.withOKMessage("All segment URI: " + segment.getURI() + " id: " + segment.getID() + " deleleted, objects deleted: unknown");
		status.setSuccesses( 0 );
		return status;
		
	}

	/**
	 * URIs starting with "match-all" are refused here. Only the first segment found holding the
	 * URI is deleted from. A missing object produces an error status rather than an exception.
	 */
	public VitalStatus delete(VitalTransaction vt, List<DynamoDBVitalSegment> segments, URIProperty uri) throws DynamoDBException {

		try {
			Transaction tx = tx(vt);
			
			getAllSegments();
			
			if(uri.get().startsWith("match-all")) {
				throw new DynamoDBException("Delete all should be handled by the upper layer");
			}
			
			DynamoDBVitalSegment foundSegment = null;
			
			for(DynamoDBVitalSegment s : segments) {
				if(CoreOperations.containsURI(driver, s, uri.get(), txManager)) {
					foundSegment = s;
					break;
				}
			}
			
			if(foundSegment == null) {
				
				return VitalStatus.withError("Object with URI: " + uri + " not found.");
			}
			
			CoreOperations.deleteObject(driver, foundSegment, uri.get(), txManager, tx);
			
			return VitalStatus.withOK();
		
		} catch(Exception e) {
			throw toDynamoDBException(e);
		}
		
	}

	/**
	 * Performs no existence check and returns OK whenever no exception occurs. The whole
	 * de-duplicated URI set is sent to every segment in turn, so an object is removed from
	 * whichever segments hold it.
	 */
	public VitalStatus delete(VitalTransaction vt,
			List<DynamoDBVitalSegment> segments, List<URIProperty> uris)
			throws DynamoDBException {

		try {
			
			Transaction tx = tx(vt);
			
			Set<String> urisStrings = new HashSet<String>();
			for(URIProperty uri : uris) {
				urisStrings.add(uri.get());
			}
			
			for(DynamoDBVitalSegment s : segments ) {
				CoreOperations.deleteBatch(driver, s, urisStrings, txManager, tx);
			}
			
			return VitalStatus.withOK();
		
		} catch(Exception e) {
			throw toDynamoDBException(e);
		}

	}

	/**
	 * Query segments are matched to the supplied segments by URI, and any unmatched one fails the
	 * whole query. An export query must name exactly one segment and skips the type-index check.
	 * Other select queries must pass it before running.
	 */
	public ResultList selectQuery(List<DynamoDBVitalSegment> segments, VitalSelectQuery vitalQuery) throws DynamoDBException {

		long t1 = System.currentTimeMillis();
		
		QueryStats stats = initStatsObject(vitalQuery);
		
		try {
			if(vitalQuery.getSegments() == null || vitalQuery.getSegments().size() < 1) throw new NullPointerException("select query segments list cannot be null or empty");
			
			List<DynamoDBVitalSegment> targetSegments = new ArrayList<DynamoDBVitalSegment>();
		
			for(VitalSegment vs : vitalQuery.getSegments()) {
	
				DynamoDBVitalSegment foundSegment = null;
				
				for(DynamoDBVitalSegment s : segments) {
					if(s.getURI().equals(vs.getURI())) {
						foundSegment = s;
						break;
					}
				}
				
				if(foundSegment == null) throw new DynamoDBException("Segment for querying not found, URI: " + vs.getURI() + " id: "+ vs.getRaw(Property_hasSegmentID.class));
				targetSegments.add(foundSegment);
			}
			
			if(vitalQuery instanceof VitalExportQuery) {
				if(vitalQuery.getSegments().size() != 1) throw new NullPointerException("export query requires exactly 1 segment");
				return ExportQueryImpl.export(driver, targetSegments.get(0), (VitalExportQuery) vitalQuery, stats);
			} else {
				
				checkTypeIndexed(targetSegments, vitalQuery.getCriteriaContainer());
				
				return SelectQueryImpl.selectQuery(driver, targetSegments, vitalQuery, stats);
			}
		
		} catch(Exception e) {
			throw toDynamoDBException(e);
		}
	}
	
	/**
	 * Walks nested criteria containers recursively. Every type criterion must be indexable in
	 * every target segment, so one segment lacking an index for a queried type fails the query.
	 */
	private void checkTypeIndexed(List<DynamoDBVitalSegment> segments, VitalGraphCriteriaContainer container) throws DynamoDBException {

		for(VitalGraphQueryElement el : container) {
			
			if(el instanceof VitalGraphCriteriaContainer) {
				
				checkTypeIndexed( segments, (VitalGraphCriteriaContainer) el);
				
			} else if(el instanceof VitalGraphQueryTypeCriterion) {
				
				VitalGraphQueryTypeCriterion tc = (VitalGraphQueryTypeCriterion) el;
				
				for(DynamoDBVitalSegment segment : segments) {
					
					if(!CoreUtils.canIndexGraphObjectClass(segment, tc.getType())) {
						// Falls back to the criterion's raw value in the message when it carries
						// no resolved class.
						throw new DynamoDBException("Segment " + segment.getID() + " does not index objects of type: " + (tc.getType() != null ? tc.getType().getCanonicalName() : tc.getValue()) );
					}
					
				}
			}
			
		}
		
	}

	/**
	 * Failures are always wrapped in a new `DynamoDBException`, even when they already are one.
	 */
	public void scan(DynamoDBVitalSegment segment, int limit, CoreOperations.ScanHandler scanHandler) throws DynamoDBException {
		try {
			CoreOperations.scanSegment(driver, segment, limit, scanHandler);
		} catch (Exception e) {
			throw new DynamoDBException(e);
		}
	}

	public int getSegmentSize(DynamoDBVitalSegment segment)
			throws DynamoDBException {
		
		try {
			return CoreOperations.getSegmentSize(driver, segment);
		} catch (Exception e) {
			throw new DynamoDBException(e);
		}
	}
	
	public void ping() throws DynamoDBException {
		CoreOperations.ping(driver);
	}

	/**
	 * Builds a container whose property names are the found URIs and whose values are the IDs of
	 * segments holding them. A URI held by several segments is set once per segment, in list
	 * order. URIs found nowhere get no property.
	 */
	public VITAL_GraphContainerObject getExistingObjects(
			List<DynamoDBVitalSegment> segments, List<String> uris)
			throws DynamoDBException {

		VITAL_GraphContainerObject o = new VITAL_GraphContainerObject();
		// The container needs some URI to be a valid graph object; this one only identifies a
		// result holder.
		o.setURI("urn:x");
		
		
		for(DynamoDBVitalSegment s : segments) {
			
		
			List<String> segmentMapping = CoreOperations.containsURIsList(driver, s, uris, txManager);
			
			for(String uri : segmentMapping) {
				o.setProperty(uri, new StringProperty(s.getID()));
			}
			
		}
		
		
		return o;
	}
	
	public VitalStatus bulkImport(DynamoDBVitalSegment segment,
			InputStream is, String source) throws IOException, DynamoDBException {
		
		return BulkImportImpl.bulkImport(driver, segment, is, source);
		
	}
	
	public VitalStatus bulkExport(DynamoDBVitalSegment segment, OutputStream os, String destination) throws DynamoDBException, IOException {
		return BulkExportImpl.bulkExport(driver, segment, os, destination);
	}

	/**
	 * Unlike `selectQuery`, query segments are matched to the supplied segments by segment ID
	 * rather than URI. Errors here are not wrapped: an empty segment list gives a
	 * `RuntimeException`.
	 */
	public ResultList graphQuery(List<DynamoDBVitalSegment> segments,
			VitalGraphQuery vitalQuery) throws DynamoDBException {
		
		long t1 = System.currentTimeMillis();
		
		QueryStats stats = initStatsObject(vitalQuery);
		
		List<DynamoDBVitalSegment> targetSegments = new ArrayList<DynamoDBVitalSegment>();
		

		List<VitalSegment> querysegments = vitalQuery.getSegments();
		
		if(querysegments == null || querysegments.isEmpty()) throw new RuntimeException("Segments list must not be empty");

		for(VitalSegment s : querysegments) {
			
			String segmentId = s.getRaw(Property_hasSegmentID.class);

			DynamoDBVitalSegment storeSegment = null;
			for(DynamoDBVitalSegment segment : segments) {
				if(segment.getID().equals(segmentId)) {
					storeSegment = segment;
					break;
				}
			}

			if(storeSegment == null) throw new DynamoDBException("Segment not found: " +segmentId);
			
			targetSegments.add(storeSegment);
			
		}
		
		// The results provider and object resolver share one stats object, so both record into the
		// same counters and times.
		DynamodDBResultsProvider p = new DynamodDBResultsProvider(driver, targetSegments, stats);
		GraphQueryImplementation impl = new GraphQueryImplementation(p, vitalQuery, new DynamoDBGraphObjectResolver(driver, stats));
		
		ResultList results = impl.execute();
		
		// The reported time spans segment matching and execution; when stats are off, null is set
		// on the results.
		if(stats != null) stats.setQueryTimeMS(System.currentTimeMillis() - t1);
		
		results.setQueryStats(stats);
		return results;
	}

	/**
	 * The entry leaves the map only after the commit succeeds; a failed commit is rethrown as a
	 * `RuntimeException` and the transaction stays registered.
	 */
	public void commitTransaction(List<DynamoDBVitalSegment> segments,
			String txId) {
		
		if(txManager == null) throw new RuntimeException("Transactions not enabled");
		
		Transaction tx = txMap.get(txId);
		if(tx == null) throw new RuntimeException("Transaction not found: " + txId);
		
		
		
		try {
			TransactionsUtils.commitTransaction(driver, segments, txManager, tx);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		txMap.remove(txId);
	}

	/**
	 * The library's transaction id is the key that `tx()` later reads back from a
	 * `VitalTransaction`'s transaction-ID property.
	 */
	public String createTransaction() {
		
		if(txManager == null) throw new RuntimeException("Transactions not enabled");
		
		Transaction tx = txManager.newTransaction();
		
		String id = tx.getId();
		
		txMap.put(id, tx);

		return id;
	}

	/**
	 * Requires a registered transaction id; the entry is removed only once the rollback call
	 * returns without throwing.
	 */
	public void rollbackTransaction(String txId) {
		
		if(txManager == null) throw new RuntimeException("Transactions not enabled");
		
		Transaction tx = txMap.get(txId);
		if(tx == null) throw new RuntimeException("Transaction not found: " + txId);
		
		TransactionsUtils.rollbackTransaction(driver, txManager, tx);
		
		txMap.remove(txId);
	}


}
