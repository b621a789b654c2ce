/*
 * Runs the DynamoDB service's transactions against the servers TestSupport connects to, checking
 * what each step leaves in three places: objects read back by URI and by a name query, keys under
 * the driver's S3 root, and records in the transactions table. All tests share one driver, service
 * and indexed segment set up once, and each uses its own URI prefix. Each test must leave the
 * transactions table empty, because the sweep test expects to count exactly the two records it
 * creates. Writes made through a VitalTransaction stay invisible to get() and selectByName(),
 * which read without one, until commitTransaction.
 */
package ai.vital.service.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.transactions.TransactionsUtils;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalservice.query.ResultElement;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VitalTransaction;
import ai.vital.vitalsigns.model.properties.Property_hasTransactionID;
import ai.vital.vitalsigns.model.property.URIProperty;

import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

public class DynamoDBServiceTransactionsTest {

	static DynamoDBDriver driver;

	static DynamoDBServiceImpl service;

	static DynamoDBVitalSegment seg;

	static List<DynamoDBVitalSegment> segs;

	/** Over 1024 UTF-8 bytes (600 two-byte characters), so it is kept in S3. */
	static final String BIG = String.join("", Collections.nCopies(600, "\u00e9"));

	@BeforeClass
	public static void setUp() throws Exception {
		// Transactions are enabled on this driver; the one test that needs them disabled builds a
		// second driver.
		driver = TestSupport.driver(true);
		service = TestSupport.service(driver);
		// The segment returned by addSegment, not the one passed in, is kept for every later call
		// and query.
		seg = service.addSegment(TestSupport.segment("urn:txseg", "txseg", true));
		segs = Arrays.asList(seg);
	}

	/**
	 * Wraps an id from createTransaction as the transaction argument of save and delete; an id the
	 * service never handed out is refused with Transaction not found, as the unknown-transaction
	 * test shows.
	 */
	private static VitalTransaction vt(String id) {
		VitalTransaction vt = new VitalTransaction();
		vt.setURI("urn:tx:" + id);
		vt.set(Property_hasTransactionID.class, id);
		return vt;
	}

	/**
	 * Reads with no transaction, so it shows only committed state: an object saved inside a still
	 * open transaction comes back null.
	 */
	private static GraphObject get(String uri) throws Exception {
		return service.get(segs, new URIProperty(uri));
	}

	/**
	 * Finds objects whose hasName equals name in the one test segment, so the tests can see
	 * whether name rows exist apart from the objects get() reads.
	 */
	private static List<String> selectByName(String name) throws Exception {
		VitalSelectQuery q = new VitalSelectQuery();
		q.setSegments(Arrays.asList(seg.getSegment()));
		q.getCriteriaContainer().add(new VitalGraphQueryPropertyCriterion(TestSupport.NS + "hasName", VitalGraphQueryPropertyCriterion.Comparator.EQ, name));
		List<String> uris = new ArrayList<String>();
		for(ResultElement r : service.selectQuery(segs, q).getResults()) uris.add(r.getGraphObject().getURI());
		return uris;
	}

	/** S3 keys under the driver's root, minus the root: staged ones start with "transactions/<id>/". */
	private static List<String> s3Keys() {
		// The trailing slash is cut from each key along with the root; sorting lets two listings
		// be compared with equals.
		String root = driver.getS3Facade().getS3Config().getRoot() + "/";
		List<String> keys = new ArrayList<String>();
		for(S3ObjectSummary s : TestSupport.s3Client().listObjects(TestSupport.BUCKET, root).getObjectSummaries()) keys.add(s.getKey().substring(root.length()));
		Collections.sort(keys);
		return keys;
	}

	/**
	 * The trailing slash keeps ids apart: for id abc, transactions/abc/x matches but
	 * transactions/abcd/x does not.
	 */
	private static List<String> staged(List<String> keys, String txId) {
		List<String> l = new ArrayList<String>();
		for(String k : keys) if(k.startsWith("transactions/" + txId + "/")) l.add(k);
		return l;
	}

	private static int txRecords() {
		// Counts every record in the transactions table, of any transaction; zero after commit or
		// rollback means that record was removed.
		return driver.getClient().scan(new ScanRequest(driver.getTxConfig().getTransactionsTableName())).getItems().size();
	}

	@Test
	public void commitAppliesSavesAndDeletesAndMovesStagedS3Values() throws Exception {
		// Committed state made outside any transaction: urn:c:oldbig keeps its BIG name in S3,
		// while the names of the two others are small.
		service.save(VitalServiceConstants.NO_TRANSACTION, seg, Arrays.<GraphObject>asList(TestSupport.node("urn:c:old", "c-old"), TestSupport.node("urn:c:oldbig", BIG),
				TestSupport.node("urn:c:upd", "c-upd")), segs);
		// Taken after the setup writes, so later listings can be diffed against the committed S3
		// state.
		List<String> before = s3Keys();

		String id = service.createTransaction();
		VitalTransaction vt = vt(id);
		service.save(vt, seg, TestSupport.node("urn:c:new", "c-new"), segs);
		// saved again without its name
		service.save(vt, seg, TestSupport.node("urn:c:upd", null), segs);
		service.save(vt, seg, Arrays.<GraphObject>asList(TestSupport.node("urn:c:big", BIG), TestSupport.node("urn:c:gone", "c-gone")), segs);
		// the list delete reads through the transaction, so it sees urn:c:gone saved above
		service.delete(vt, segs, Arrays.asList(new URIProperty("urn:c:old"), new URIProperty("urn:c:oldbig"), new URIProperty("urn:c:gone")));

		// Until commit, reads see the state from before the transaction: its new objects are
		// missing and its deletes have not happened.
		assertNull(get("urn:c:new"));
		assertNull(get("urn:c:big"));
		assertNotNull(get("urn:c:old"));
		assertEquals(BIG, get("urn:c:oldbig").getProperty("name").toString());
		// The name query agrees with get(): no row for c-new yet, and the row for c-old still
		// present.
		assertEquals(Collections.emptyList(), selectByName("c-new"));
		assertEquals(Arrays.asList("urn:c:old"), selectByName("c-old"));
		List<String> during = s3Keys();
		// the new big value and the emptied old one are staged; nothing final has moved yet
		assertEquals(2, staged(during, id).size());
		during.removeAll(staged(during, id));
		assertEquals(before, during);

		service.commitTransaction(segs, id);

		assertEquals("c-new", get("urn:c:new").getProperty("name").toString());
		assertEquals(BIG, get("urn:c:big").getProperty("name").toString());
		assertNull(get("urn:c:old"));
		assertNull(get("urn:c:oldbig"));
		// urn:c:gone was saved and then deleted within one transaction, so commit leaves neither
		// its object nor its name row.
		assertNull(get("urn:c:gone"));
		assertEquals(Arrays.asList("urn:c:new"), selectByName("c-new"));
		assertEquals(Collections.emptyList(), selectByName("c-old"));
		assertEquals(Collections.emptyList(), selectByName("c-gone"));
		// The second save of urn:c:upd carried no name, so after commit the c-upd row written
		// before the transaction no longer matches.
		assertEquals(Collections.emptyList(), selectByName("c-upd"));
		// the staged value moved to its final key and the deleted object's value is gone
		List<String> after = s3Keys();
		assertEquals(Collections.emptyList(), staged(after, id));
		List<String> added = new ArrayList<String>(after);
		added.removeAll(before);
		List<String> removed = new ArrayList<String>(before);
		removed.removeAll(after);
		// Exactly one key appears and one disappears, since small values such as c-new never go to
		// S3. Keys hold the URI with each colon as %3A followed by an underscore, so urn:c:big
		// gives urn%3Ac%3Abig_, which cannot match urn:c:oldbig's key.
		assertEquals(1, added.size());
		assertTrue(added.get(0), added.get(0).contains("urn%3Ac%3Abig_"));
		assertEquals(1, removed.size());
		assertTrue(removed.get(0), removed.get(0).contains("urn%3Ac%3Aoldbig_"));
		assertEquals(0, txRecords());
	}

	@Test
	public void rollbackLeavesNothingOfTheTransaction() throws Exception {
		// The kept object carries a BIG nickName, so it owns an S3 value that the delete inside
		// the transaction stages and the rollback must leave in place.
		GraphObject keep = TestSupport.node("urn:r:keep", "r-keep");
		keep.setProperty("nickName", BIG);
		service.save(VitalServiceConstants.NO_TRANSACTION, seg, keep, segs);
		List<String> before = s3Keys();

		String id = service.createTransaction();
		VitalTransaction vt = vt(id);
		service.save(vt, seg, TestSupport.node("urn:r:big", BIG), segs);
		assertEquals(VitalStatus.Status.ok, service.delete(vt, segs, new URIProperty("urn:r:keep")).getStatus());
		// One staged key for each S3 value the transaction touches: the new urn:r:big name and the
		// deleted urn:r:keep nickName.
		assertEquals(2, staged(s3Keys(), id).size());

		service.rollbackTransaction(id);

		assertNull(get("urn:r:big"));
		assertEquals(BIG, get("urn:r:keep").getProperty("nickName").toString());
		// the delete inside the transaction left the kept object's property rows alone
		assertEquals(Arrays.asList("urn:r:keep"), selectByName("r-keep"));
		// Rollback drops the staged keys and leaves the committed ones, so the listing matches the
		// pre-transaction one key for key.
		assertEquals(before, s3Keys());
		assertEquals(0, txRecords());
	}

	@Test
	public void unknownTransactionsAndDisabledTransactionsAreRefused() throws Exception {
		try {
			// no-such-tx was never created, so the save fails before writing anything, as the get
			// below checks.
			service.save(vt("no-such-tx"), seg, TestSupport.node("urn:u:1", "u"), segs);
			fail("save with an unknown transaction");
		} catch(DynamoDBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Transaction not found"));
		}
		assertNull(get("urn:u:1"));
		for(String op : new String[]{"commit", "rollback"}) {
			try {
				// Commit and rollback refuse the unknown id alike; the catch takes any
				// RuntimeException and checks only its message.
				if(op.equals("commit")) service.commitTransaction(segs, "no-such-tx");
				else service.rollbackTransaction("no-such-tx");
				fail(op + " of an unknown transaction");
			} catch(RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Transaction not found"));
			}
		}
		// This driver has transactions disabled and a prefix of its own.
		DynamoDBServiceImpl plain = TestSupport.service(TestSupport.driver(false));
		try {
			plain.createTransaction();
			fail("transaction created with transactions disabled");
		} catch(RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not enabled"));
		}
	}

	@Test
	public void createIsRefusedOutsideTheAdmittedClasses() {
		// this test class is not one of those DynamoDBServiceImpl.securityCheck() admits
		try {
			// The expected SecurityException is caught and ignored; if nothing is thrown, fail()
			// runs, and any other exception fails the test.
			DynamoDBServiceImpl.create(driver);
			fail("created outside the factory");
		} catch(SecurityException e) {
		}
	}

	@Test
	public void sweepRollsBackOpenTransactions() throws Exception {
		// The first transaction holds a pending save; the second stays empty, showing that an
		// empty transaction is swept as well.
		String id = service.createTransaction();
		service.save(vt(id), seg, TestSupport.node("urn:s:1", "s-1"), segs);
		service.createTransaction();
		assertEquals(2, txRecords());

		// txManager is read straight off the service, which this same-package test can do. Both
		// records are swept though each transaction is only moments old.
		TransactionsUtils.sweepForStuckAndOldTransactions(driver, service.txManager);

		assertEquals(0, txRecords());
		try {
			// The swept id is no longer known, so commit fails and the pending save reaches
			// neither the object nor its name row.
			service.commitTransaction(segs, id);
			fail("swept transaction committed");
		} catch(RuntimeException e) {
		}
		assertNull(get("urn:s:1"));
		assertEquals(Collections.emptyList(), selectByName("s-1"));
	}
}
