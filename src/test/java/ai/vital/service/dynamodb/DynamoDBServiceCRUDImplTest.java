/*
 * Exercises save, get, getBatch, getExistingObjects and delete against two segments created once
 * and shared by every test, reading raw items and S3 objects through the driver to check what is
 * actually stored. Each test uses its own URIs, so tests do not see one another's objects.
 * Failures expected as DynamoDBException are checked by a fragment of their message through
 * refused and the Call interface.
 */
package ai.vital.service.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.model.DynDBModelUtils;
import ai.vital.dydb.s3.S3Facade;
import ai.vital.dydb.transactions.TransactionsConfig;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.VitalTransaction;
import ai.vital.vitalsigns.model.properties.Property_hasSegmentID;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.URIProperty;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;

public class DynamoDBServiceCRUDImplTest {

	static final VitalTransaction NO_TX = VitalServiceConstants.NO_TRANSACTION;

	/**
	 * Shared by all tests; item and the S3 checks use it to go past the service.
	 */
	static DynamoDBDriver driver;

	static DynamoDBServiceImpl service;

	static DynamoDBVitalSegment s1, s2;

	/**
	 * Both segments, s1 first; this order decides which copy is read when a URI is in both.
	 */
	static List<DynamoDBVitalSegment> both;

	@BeforeClass
	public static void setUp() throws Exception {
		driver = TestSupport.driver(false);
		service = TestSupport.service(driver);
		s1 = service.addSegment(TestSupport.segment("urn:crud1", "crud1", true));
		s2 = service.addSegment(TestSupport.segment("urn:crud2", "crud2", true));
		both = Arrays.asList(s1, s2);
	}

	/**
	 * Raw value of a named property, or null when the object lacks it.
	 */
	static Object raw(GraphObject g, String name) {
		IProperty p = (IProperty) g.getProperty(name);
		return p != null ? p.rawValue() : null;
	}

	/**
	 * Reads one item straight from a segment's table, named by the segment's prefix plus the base
	 * type name and keyed by URI; the result is null when no item has that URI.
	 */
	static Map<String, AttributeValue> item(DynamoDBVitalSegment s, String table, String uri) {
		return driver.getClient().getItem(CoreUtils.getTableNamePrefix(driver, s) + table, Collections.singletonMap("URI", new AttributeValue(uri))).getItem();
	}

	/**
	 * Runs a select with one equality criterion on a namespaced property and returns the objects
	 * found, which goes through the properties index rather than the object tables.
	 */
	static List<GraphObject> select(DynamoDBVitalSegment s, String property, Object value) throws Exception {
		VitalSelectQuery q = VitalSelectQuery.createInstance();
		q.setSegments(Arrays.asList(s.getSegment()));
		q.getCriteriaContainer().add(new VitalGraphQueryPropertyCriterion(TestSupport.NS + property, Comparator.EQ, value));
		List<GraphObject> l = new ArrayList<GraphObject>();
		for(GraphObject g : service.selectQuery(Arrays.asList(s), q)) l.add(g);
		return l;
	}

	/**
	 * Lets a lambda throw the checked DynamoDBException.
	 */
	interface Call {
		void run() throws DynamoDBException;
	}

	/**
	 * Passes only when the call throws DynamoDBException with the expected fragment in its
	 * message; the AssertionError from fail is not caught here and fails the test.
	 */
	static void refused(String expected, Call c) {
		try {
			c.run();
			fail("not refused: " + expected);
		} catch(DynamoDBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(expected));
		}
	}

	@Test
	public void saveKeepsClassAndValuesAndUsesOneTablePerBaseType() throws Exception {
		// typed prepares the sub node; the loop below compares each listed property between it and
		// the copy read back.
		TestSupport.TestSubNode n = TestSupport.typed(new TestSupport.TestSubNode());
		n.setURI("urn:typed");
		n.setProperty("name", "typed");
		service.save(NO_TX, s1, n, Arrays.asList(s1));

		GraphObject back = service.get(Arrays.asList(s1), URIProperty.withString("urn:typed"));
		// The object comes back as the subclass, not as a plain node.
		assertEquals(TestSupport.TestSubNode.class, back.getClass());
		for(String p : new String[]{"name", "count", "big", "amount", "ratio", "active", "when", "link", "truth", "place", "other"}) {
			assertEquals(p, raw(n, p), raw(back, p));
		}
		// tags is compared as sets, so neither order nor duplicates are checked.
		assertEquals(new HashSet<Object>((List<?>) raw(n, "tags")), new HashSet<Object>((List<?>) raw(back, "tags")));

		List<GraphObject> list = Arrays.<GraphObject>asList(TestSupport.node("urn:t-Node", "n"), TestSupport.edge("urn:t-Edge", "urn:t-Node", "urn:t-Node"),
				TestSupport.hyperNode("urn:t-HyperNode"), TestSupport.hyperEdge("urn:t-HyperEdge", "urn:t-Node", "urn:t-HyperNode"));
		// Saving to s1 with both segments as the search list returns one result per object.
		assertEquals(4, service.save(NO_TX, s1, list, both).getResults().size());
		// Each object must be in the table of its own base type and absent from the other three:
		// urn:t-Edge, for example, gives true only for table Edge and must find no item in Node,
		// HyperNode or HyperEdge.
		for(String table : new String[]{"Node", "Edge", "HyperNode", "HyperEdge"}) {
			for(GraphObject g : list) {
				assertEquals(table + " " + g.getURI(), g.getURI().equals("urn:t-" + table), item(s1, table, g.getURI()) != null);
			}
		}
		// Read over both segments, the hyper edge still comes back as its test subclass.
		assertEquals(TestSupport.TestHyperEdge.class, service.get(both, URIProperty.withString("urn:t-HyperEdge")).getClass());

		// saved again without a property: its index row goes
		assertEquals(1, select(s1, "hasCount", 7).size());
		n.setProperty("count", null);
		service.save(NO_TX, s1, n, Arrays.asList(s1));
		assertEquals(0, select(s1, "hasCount", 7).size());
		// The name row must outlive the resave, so a resave removes only the rows of properties
		// the object no longer has.
		assertEquals(1, select(s1, "hasName", "typed").size());
	}

	@Test
	public void emptyMultiValuedPropertyIsNotStored() throws Exception {
		GraphObject n = TestSupport.node("urn:no-tags", "tagless");
		// An empty list value is dropped on save: get returns no tags property, while the object
		// is still found by name.
		n.setProperty("tags", Collections.emptyList());
		service.save(NO_TX, s1, n, Arrays.asList(s1));
		assertNull(raw(service.get(Arrays.asList(s1), URIProperty.withString("urn:no-tags")), "tags"));
		assertEquals(1, select(s1, "hasName", "tagless").size());
	}

	@Test
	public void saveRefusesURIInOtherSegmentUnstorableTypeAndEmptyURI() throws Exception {
		// urn:owned now lives in s1; saving the same URI to s2 with both segments to search is
		// refused.
		service.save(NO_TX, s1, TestSupport.node("urn:owned", "one"), both);
		refused("already found", () -> service.save(NO_TX, s2, TestSupport.node("urn:owned", "two"), both));
		// In a list, one clashing URI refuses the whole save, so urn:free, first in the list, is
		// not written either.
		refused("already found", () -> service.save(NO_TX, s2, Arrays.<GraphObject>asList(TestSupport.node("urn:free", "f"), TestSupport.node("urn:owned", "two")), both));
		assertNull(service.get(Arrays.asList(s2), URIProperty.withString("urn:owned")));
		assertNull(service.get(both, URIProperty.withString("urn:free")));

		VitalSegment vs = new VitalSegment();
		vs.setURI("urn:crud-nohe");
		vs.set(Property_hasSegmentID.class, "nohe");
		// Same provisioning as the test segments except that hyper edges are not stored.
		String text = TestSupport.provisioningText(true, true).replace("HyperEdge { stored = true", "HyperEdge { stored = false");
		// no tables: the refusal comes before any write
		final DynamoDBVitalSegment noHE = new DynamoDBVitalSegment(vs, DynDBModelUtils.provisioningConfigFromString(text));
		final TestSupport.TestHyperEdge he = new TestSupport.TestHyperEdge();
		he.setURI("urn:he");
		// Single-object and list saves are both refused for a type the segment does not store.
		refused("cannot store", () -> service.save(NO_TX, noHE, he, Arrays.asList(noHE)));
		refused("cannot store", () -> service.save(NO_TX, noHE, Arrays.<GraphObject>asList(he), Arrays.asList(noHE)));

		// An empty URI is refused in both forms as well.
		refused("empty", () -> service.save(NO_TX, s1, TestSupport.node("", "x"), both));
		refused("empty", () -> service.save(NO_TX, s1, Arrays.<GraphObject>asList(TestSupport.node("", "x")), both));
	}

	@Test
	public void largeStringsLiveInS3UntilReplacedOrDeleted() throws Exception {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 600; i++) sb.append('\u00e9');
		String big = sb.toString(); // 600 characters, 1200 UTF-8 bytes
		List<DynamoDBVitalSegment> segs = Arrays.asList(s1);
		URIProperty uri = URIProperty.withString("urn:big");
		String attr = TestSupport.NS + "hasName";

		// The value is past the 1024-byte inline limit checked at the end of this test, so it goes
		// to S3.
		service.save(NO_TX, s1, TestSupport.node("urn:big", big), segs);
		// The item holds a marker, S3Facade.PREFIX followed by the object key, instead of the
		// value.
		String marker = item(s1, "Node", "urn:big").get(attr).getS();
		assertTrue(marker, marker.startsWith(S3Facade.PREFIX));
		String key = marker.substring(S3Facade.PREFIX.length());
		assertEquals(big, driver.getS3Facade().getS3Client().getObjectAsString(TestSupport.BUCKET, key));
		// get replaces the marker with the S3 object's text.
		assertEquals(big, raw(service.get(segs, uri), "name"));

		// another long value reuses the key, which must survive the old-key cleanup
		String big2 = big.replace('\u00e9', '\u00e8');
		service.save(NO_TX, s1, TestSupport.node("urn:big", big2), segs);
		assertEquals(big2, raw(service.get(segs, uri), "name"));

		// A short value replaces the marker in the item, and the old S3 object is removed.
		service.save(NO_TX, s1, TestSupport.node("urn:big", "short"), segs);
		assertFalse(driver.getS3Facade().getS3Client().doesObjectExist(TestSupport.BUCKET, key));
		assertEquals("short", item(s1, "Node", "urn:big").get(attr).getS());
		assertEquals("short", raw(service.get(segs, uri), "name"));

		// A long value again creates an object under the same key, which delete then removes along
		// with the item.
		service.save(NO_TX, s1, TestSupport.node("urn:big", big), segs);
		assertTrue(driver.getS3Facade().getS3Client().doesObjectExist(TestSupport.BUCKET, key));
		assertEquals(VitalStatus.Status.ok, service.delete(NO_TX, segs, uri).getStatus());
		assertFalse(driver.getS3Facade().getS3Client().doesObjectExist(TestSupport.BUCKET, key));

		// the S3 values of one URI go, not those of a longer URI that starts with it
		service.save(NO_TX, s1, Arrays.<GraphObject>asList(TestSupport.node("urn:big", big), TestSupport.node("urn:big1", big)), segs);
		driver.getS3Facade().deleteSegmentObjects(s1, Arrays.asList("urn:big"));
		assertFalse(driver.getS3Facade().getS3Client().doesObjectExist(TestSupport.BUCKET, key));
		assertEquals(big, raw(service.get(segs, URIProperty.withString("urn:big1")), "name"));

		// exactly 1024 bytes stays in the item
		String limit = big.substring(0, 512);
		// 512 characters of two bytes each make 1024 bytes, so only values over 1024 bytes move to
		// S3.
		service.save(NO_TX, s1, TestSupport.node("urn:limit", limit), segs);
		assertEquals(limit, item(s1, "Node", "urn:limit").get(attr).getS());
	}

	@Test
	public void readsFollowSegmentOrderWithAndWithoutTransactions() throws Exception {
		// a second service on the same tables, with transactions enabled: reads go through the
		// transaction manager instead of batch reads
		TransactionsConfig tx = new TransactionsConfig();
		tx.setTxEnabled(true);
		S3Facade s3 = driver.getS3Facade();
		// Shares the client, the S3 client and settings and the tables prefix with the first
		// service, so both read the same tables.
		DynamoDBServiceImpl txService = TestSupport.service(new DynamoDBDriver(driver.getClient(), s3.getS3Client(), s3.getS3Config(), driver.getTablesPrefix(), tx));
		// The same segments in reverse order.
		List<DynamoDBVitalSegment> ba = Arrays.asList(s2, s1);
		// Each save lists only its own segment, so urn:r1 can be written to both s1 and s2; with
		// both listed, the second save would be refused as in the refusal test.
		service.save(NO_TX, s1, Arrays.<GraphObject>asList(TestSupport.node("urn:r1", "r1 in a"), TestSupport.node("urn:r3", "r3")), Arrays.asList(s1));
		service.save(NO_TX, s2, Arrays.<GraphObject>asList(TestSupport.node("urn:r1", "r1 in b"), TestSupport.edge("urn:r2", "urn:r1", "urn:r3")), Arrays.asList(s2));
		for(DynamoDBServiceImpl sv : Arrays.asList(service, txService)) {
			// Over both, s1 comes first and its copy of urn:r1 is returned; over ba, s2's copy is.
			assertEquals("r1 in a", raw(sv.get(both, URIProperty.withString("urn:r1")), "name"));
			assertEquals("r1 in b", raw(sv.get(ba, URIProperty.withString("urn:r1")), "name"));
			// urn:r2 exists only in s2, so a miss in s1 moves on to s2.
			assertEquals("urn:r2", sv.get(both, URIProperty.withString("urn:r2")).getURI());
			assertNull(sv.get(both, URIProperty.withString("urn:none")));

			// Missing URIs are left out, and a URI in both segments appears once, taken from s1.
			List<GraphObject> batch = sv.getBatch(both, Arrays.asList("urn:r1", "urn:none", "urn:r2", "urn:r3"));
			List<String> found = new ArrayList<String>();
			for(GraphObject g : batch) found.add(g.getURI() + (g.getURI().equals("urn:r1") ? "=" + raw(g, "name") : ""));
			Collections.sort(found);
			assertEquals(Arrays.asList("urn:r1=r1 in a", "urn:r2", "urn:r3"), found);

			// Maps each found URI to the ID of the segment holding it; an absent URI gets no
			// property.
			VITAL_GraphContainerObject existing = sv.getExistingObjects(both, Arrays.asList("urn:r3", "urn:r2", "urn:none"));
			assertEquals(s1.getID(), existing.getProperty("urn:r3").toString());
			assertEquals(s2.getID(), existing.getProperty("urn:r2").toString());
			assertNull(existing.getProperty("urn:none"));
		}
	}

	@Test
	public void deleteRemovesObjectAndIndexRowsAndReportsMissing() throws Exception {
		service.save(NO_TX, s2, TestSupport.node("urn:del", "to delete"), both);
		// Index rows exist after the save: the select finds the object.
		assertEquals(1, select(s2, "hasName", "to delete").size());
		assertEquals(VitalStatus.Status.ok, service.delete(NO_TX, both, URIProperty.withString("urn:del")).getStatus());
		assertNull(service.get(both, URIProperty.withString("urn:del")));
		assertEquals(0, select(s2, "hasName", "to delete").size());
		// Queries s2's properties table directly by URI; no rows may remain for the deleted
		// object.
		QueryRequest rows = new QueryRequest(CoreUtils.getPropertiesTables(driver, s2).getTable()).addKeyConditionsEntry("URI",
				new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList(new AttributeValue("urn:del")));
		assertEquals(0, driver.getClient().query(rows).getItems().size());

		// Deleting a URI that no longer exists returns an error status rather than throwing.
		assertEquals(VitalStatus.Status.error, service.delete(NO_TX, both, URIProperty.withString("urn:del")).getStatus());
		// The match-all URI is refused with an exception naming the upper layer.
		refused("upper layer", () -> service.delete(NO_TX, both, URIProperty.withString("match-all-objects")));
	}

	@Test
	public void deleteListRemovesEveryURIInAnySegment() throws Exception {
		service.save(NO_TX, s1, Arrays.<GraphObject>asList(TestSupport.node("urn:l1", "l1"), TestSupport.node("urn:keep", "k")), both);
		service.save(NO_TX, s2, TestSupport.edge("urn:l2", "urn:l1", "urn:keep"), both);
		// A list delete with a missing URI still reports ok, unlike the single delete above, and
		// removes each URI from whichever segment holds it.
		VitalStatus st = service.delete(NO_TX, both, Arrays.asList(URIProperty.withString("urn:l1"), URIProperty.withString("urn:l2"), URIProperty.withString("urn:none")));
		assertEquals(VitalStatus.Status.ok, st.getStatus());
		// getBatch returns only the survivor.
		assertEquals(Arrays.asList("urn:keep"), uris(service.getBatch(both, Arrays.asList("urn:l1", "urn:l2", "urn:keep"))));
	}

	/**
	 * URIs of the objects, in list order.
	 */
	static List<String> uris(List<GraphObject> l) {
		List<String> r = new ArrayList<String>();
		for(GraphObject g : l) r.add(g.getURI());
		return r;
	}
}
