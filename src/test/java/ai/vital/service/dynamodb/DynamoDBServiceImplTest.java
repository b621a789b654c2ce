/*
 * Covers the DynamoDB service's table and segment administration and its bulk text export and
 * import. setUp builds one shared driver and service; tests that add segments to them use distinct
 * segment IDs, while tests that need a clean table listing build their own driver through
 * TestSupport. The bulk tests save objects into a segment, stream them out through bulkExport into
 * a byte buffer and back in through bulkImport, or feed bulkImport block text made by blockText.
 * They then read the segment back with getBatch, getSegmentSize or a block iterator.
 */
package ai.vital.service.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreOperations;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.util.CreateServiceTables;
import ai.vital.dydb.util.DeleteServiceTables;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalsigns.block.BlockCompactStringSerializer;
import ai.vital.vitalsigns.block.BlockCompactStringSerializer.BlockIterator;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.properties.Property_hasProvenance;
import ai.vital.vitalsigns.model.property.IProperty;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

public class DynamoDBServiceImplTest {

	/**
	 * Shared by every test in the class, so segments added through it remain for later tests.
	 */
	static DynamoDBDriver driver;

	static DynamoDBServiceImpl service;

	@BeforeClass
	public static void setUp() {
		driver = TestSupport.driver(true);
		service = TestSupport.service(driver);
	}

	/**
	 * Lists the tables the driver counts as its own; the deletion test shows this list is empty
	 * once service tables are deleted, even while a foreign table exists.
	 */
	private static List<String> tables(DynamoDBDriver d) {
		return CoreUtils.getAllTables(d);
	}

	@Test
	public void serviceTablesAreCreatedCheckedAndDeletedByPrefix() {
		// A fresh driver, so no system tables exist yet and the check can start from false.
		DynamoDBDriver d = TestSupport.driver(true);
		assertFalse(CreateServiceTables.systemTablesExist(d));
		CreateServiceTables.createServiceTables(d);
		assertTrue(CreateServiceTables.systemTablesExist(d));
		// System tables carry the driver's table prefix, e.g. the prefix followed by
		// "Transactions".
		assertTrue(tables(d).containsAll(Arrays.asList(d.getTablesPrefix() + "Transactions", d.getTablesPrefix() + "TransactionsImages")));

		// This name contains the prefix but does not start with it, so it shows that deletion
		// spares tables whose names do not begin with the prefix.
		String other = "other_" + d.getTablesPrefix() + "table";
		d.getClient().createTable(new CreateTableRequest().withTableName(other)
				.withKeySchema(new KeySchemaElement("URI", KeyType.HASH))
				.withAttributeDefinitions(new AttributeDefinition("URI", ScalarAttributeType.S))
				.withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
		DeleteServiceTables.deleteServiceTables(d);
		// getAllTables reports nothing left, while the raw client listing below still contains the
		// foreign table.
		assertEquals(Collections.emptyList(), tables(d));
		assertTrue(d.getClient().listTables().getTableNames().contains(other));
		// Removes the foreign table by name so it does not outlive the test.
		DeleteServiceTables.deleteTable(d, other);
	}

	/**
	 * Only Node stored, not indexed: a table without indexes, which dynalite drops at once.
	 */
	static final String NODES_ONLY = TestSupport.provisioningText(true, false).replaceAll("(Edge|HyperNode) \\{ stored = true", "$1 { stored = false");

	@Test
	public void segmentTablesAndListing() throws Exception {
		// Own driver and service, so getAllSegments below lists only the two segments added here.
		DynamoDBDriver driver = TestSupport.driver(false);
		DynamoDBServiceImpl service = TestSupport.service(driver);
		// "urn:seg?>" encodes without '=' padding and with '+', "urn:a?b>" with '/' and padding.
		DynamoDBVitalSegment s1 = service.addSegment(TestSupport.segment("urn:seg?>", "seg12", true));
		DynamoDBVitalSegment s2 = TestSupport.segment("urn:a?b>", "seg1", NODES_ONLY);
		// an unset indexed flag counts as not indexed
		s2.getProvisioningConfig().setProperty("node_indexed", null);
		service.addSegment(s2);
		String p1 = CoreUtils.getTableNamePrefix(driver, s1);
		String p2 = CoreUtils.getTableNamePrefix(driver, s2);
		List<String> all = tables(driver);
		// An indexed segment that stores every type gets one table per type plus a properties
		// table, each name starting with the segment's prefix.
		for(String t : new String[]{"Node", "Edge", "HyperNode", "HyperEdge", "properties"}) assertTrue(t, all.contains(p1 + t));
		assertTrue(all.contains(p2 + "Node"));
		// s2 stores only nodes and does not index, so it has neither an Edge table nor a
		// properties table.
		assertFalse(all.contains(p2 + "Edge") || all.contains(p2 + "properties"));

		TableDescription edges = driver.getClient().describeTable(p1 + "Edge").getTable();
		List<String> indexes = new ArrayList<String>();
		for(GlobalSecondaryIndexDescription g : edges.getGlobalSecondaryIndexes()) indexes.add(g.getIndexName());
		// The Edge table carries global secondary indexes on source and destination URI, each
		// named after the segment's table prefix.
		assertTrue(indexes.containsAll(Arrays.asList(p1 + "Edge_src_uri_index", p1 + "Edge_dest_uri_index")));

		// The listing puts urn:a?b> first even though it was added second.
		assertEquals(Arrays.asList("urn:a?b>", "urn:seg?>"), service.getAllSegments());

		// rebuilding the properties table leaves it empty
		service.save(VitalServiceConstants.NO_TRANSACTION, s1, TestSupport.node("urn:rb", "rb"), Arrays.asList(s1));
		CoreUtils.rebuildSegmentPropertiesTable(driver, s1);
		assertEquals(0, driver.getClient().scan(new ScanRequest(p1 + "properties")).getItems().size());

		service.removeSegment(s2, false);
		// Removing with false leaves the segment in the listing; only the call with true drops it.
		assertEquals(Arrays.asList("urn:a?b>", "urn:seg?>"), service.getAllSegments());
		service.removeSegment(s2, true);
		assertEquals(Arrays.asList("urn:seg?>"), service.getAllSegments());
		try {
			// This segment was never added, so removal fails with DynamoDBException instead of
			// doing nothing.
			service.removeSegment(TestSupport.segment("urn:none", "none", NODES_ONLY), true);
			fail("unknown segment removed");
		} catch(DynamoDBException e) {
			assertTrue(e.getMessage().contains("Segment not found"));
		}
	}

	@Test
	public void deleteAllSizeScanAndPing() throws Exception {
		// Uses the shared service; a nodes-only segment is enough because only nodes are saved.
		DynamoDBVitalSegment s = service.addSegment(TestSupport.segment("urn:segsize", "segsize", NODES_ONLY));
		List<GraphObject> objects = new ArrayList<GraphObject>();
		objects.add(TestSupport.node("urn:n1", "one"));
		objects.add(TestSupport.node("urn:n2", "two"));
		objects.add(TestSupport.node("urn:n3", "three"));
		service.save(VitalServiceConstants.NO_TRANSACTION, s, objects, Arrays.asList(s));
		assertEquals(3, service.getSegmentSize(s));

		final List<String> scanned = new ArrayList<String>();
		// The handler collects every URI from each page and appends "done" when the scan ends.
		service.scan(s, 1, new CoreOperations.ScanHandler() {
			public void onResultsPage(List<GraphObject> page) {
				for(GraphObject g : page) scanned.add(g.getURI());
			}
			public void onComplete() {
				scanned.add("done");
			}
		});
		// Sorting removes page order; "done" sorts before the URIs, and its single appearance
		// shows onComplete ran once.
		Collections.sort(scanned);
		assertEquals(Arrays.asList("done", "urn:n1", "urn:n2", "urn:n3"), scanned);

		// deleteAll empties the segment but keeps it usable: a later save is counted from zero
		// again.
		service.deleteAll(s);
		assertEquals(0, service.getSegmentSize(s));
		service.save(VitalServiceConstants.NO_TRANSACTION, s, TestSupport.node("urn:n4", "four"), Arrays.asList(s));
		assertEquals(1, service.getSegmentSize(s));
		// ping passes by not throwing.
		service.ping();
	}

	private static DynamoDBVitalSegment nodeSegment(String id) throws Exception {
		return service.addSegment(TestSupport.segment("urn:" + id, id, NODES_ONLY));
	}

	/**
	 * Maps property name to raw value, so two different instances can be compared by content.
	 */
	private static Map<String, Object> values(GraphObject g) {
		Map<String, Object> m = new HashMap<String, Object>();
		for(Map.Entry<String, IProperty> e : g.getPropertiesMap().entrySet()) m.put(e.getKey(), e.getValue().rawValue());
		return m;
	}

	/**
	 * Exports s into memory and checks both the success count and the status message; a null
	 * provenance exports every object, as the copy test shows.
	 */
	private static byte[] export(DynamoDBVitalSegment s, String provenance, int successes, String message) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		VitalStatus st = service.bulkExport(s, out, provenance);
		assertEquals(successes, st.getSuccesses());
		assertEquals(message, st.getMessage());
		return out.toByteArray();
	}

	/**
	 * The status message must agree with the success count, e.g. 5 gives "Imported 5 object(s)".
	 */
	private static int importText(DynamoDBVitalSegment s, byte[] text, String provenance) throws Exception {
		VitalStatus st = service.bulkImport(s, new ByteArrayInputStream(text), provenance);
		assertEquals("Imported " + st.getSuccesses() + " object(s)", st.getMessage());
		return st.getSuccesses();
	}

	/** Block text of nodes urn:b0.. (blocks of blockSize), the given ones first. */
	private static byte[] blockText(int count, int blockSize, GraphObject... first) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		OutputStreamWriter w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		BlockCompactStringSerializer ser = new BlockCompactStringSerializer(w);
		for(int i = 0; i < count; i++) {
			// A block opens at each multiple of blockSize and closes at its last slot or at the
			// final object; count 3 with blockSize 2 gives blocks [0,1] and [2].
			if(i % blockSize == 0) ser.startBlock();
			// The given objects fill the first slots in order; later slots get generated nodes
			// urn:bN named bN.
			ser.writeGraphObject(i < first.length ? first[i] : TestSupport.node("urn:b" + i, "b" + i));
			if(i % blockSize == blockSize - 1 || i == count - 1) ser.endBlock();
		}
		// The writer buffers, so it is flushed before the bytes are taken.
		w.flush();
		return out.toByteArray();
	}

	@Test
	public void bulkExportAndImportCopyASegment() throws Exception {
		DynamoDBVitalSegment a = service.addSegment(TestSupport.segment("urn:bulka", "bulka", false));
		DynamoDBVitalSegment b = service.addSegment(TestSupport.segment("urn:bulkb", "bulkb", false));
		// The name mixes a literal backslash-t, non-ASCII characters and a real newline, so the
		// copy matches only if export escapes them and import restores them.
		TestSupport.TestNode n = TestSupport.typed(TestSupport.node("urn:bn1", "tab\\there \u00e9\u4e2d\nline"));
		n.setProperty("nickName", "nick");
		List<GraphObject> objects = Arrays.asList(n, TestSupport.node("urn:bn2", "two"), TestSupport.edge("urn:be1", "urn:bn1", "urn:bn2"),
				TestSupport.hyperNode("urn:bhn1"), TestSupport.hyperEdge("urn:bhe1", "urn:bn1", "urn:bhn1"));
		service.save(VitalServiceConstants.NO_TRANSACTION, a, objects, Arrays.asList(a));

		// Export with no provenance filter yields all five objects, and all five import into the
		// empty segment b.
		assertEquals(5, importText(b, export(a, null, 5, "Exported 5 object(s)"), ""));
		List<String> uris = new ArrayList<String>();
		for(GraphObject g : objects) uris.add(g.getURI());
		Map<String, GraphObject> copied = new HashMap<String, GraphObject>();
		for(GraphObject g : service.getBatch(Arrays.asList(b), uris)) copied.put(g.getURI(), g);
		assertEquals(5, copied.size());
		for(GraphObject g : objects) {
			// Both the class and every property value must survive the round trip, including the
			// typed node and the hyper objects.
			assertEquals(g.getClass(), copied.get(g.getURI()).getClass());
			assertEquals(values(g), values(copied.get(g.getURI())));
		}
	}

	@Test
	public void bulkImportSetsProvenanceAndExportFiltersByIt() throws Exception {
		DynamoDBVitalSegment s = nodeSegment("bulkp");
		GraphObject other = TestSupport.node("urn:b2", "two");
		other.set(Property_hasProvenance.class, "urn:prov2");

		// Every imported object gets the provenance, replacing urn:prov2.
		assertEquals(3, importText(s, blockText(3, 2, TestSupport.node("urn:b0", "zero"), TestSupport.node("urn:b1", "one"), other), "urn:prov1"));
		for(GraphObject g : service.getBatch(Arrays.asList(s), Arrays.asList("urn:b0", "urn:b1", "urn:b2"))) {
			assertEquals("urn:prov1", g.getRaw(Property_hasProvenance.class));
		}
		// One object loses its provenance, another gets a different one.
		service.save(VitalServiceConstants.NO_TRANSACTION, s, Arrays.<GraphObject>asList(TestSupport.node("urn:b0", "zero"), other), Arrays.asList(s));

		// Only b1 still carries urn:prov1, so b0, which has none, and b2, which has urn:prov2, are
		// counted as filtered out.
		byte[] text = export(s, "urn:prov1", 1, "Exported 1 object(s), filtered out 2 object(s)");
		List<GraphObject> exported = new ArrayList<GraphObject>();
		// Reads the exported text back block by block to check what was actually written, not only
		// the counts.
		BlockIterator it = BlockCompactStringSerializer.getBlocksIterator(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(text), StandardCharsets.UTF_8)), false);
		while(it.hasNext()) exported.addAll(it.next().toList());
		assertEquals(1, exported.size());
		assertEquals("urn:b1", exported.get(0).getURI());
		assertEquals("urn:prov1", exported.get(0).getRaw(Property_hasProvenance.class));
	}

	@Test
	public void bulkImportOfManyObjectsIsBatched() throws Exception {
		DynamoDBVitalSegment s = nodeSegment("bulkm");
		// Blocks of 3 pass 1000 at once (1002), then one block of 1 is left for the last flush.
		assertEquals(1003, importText(s, blockText(1003, 3), ""));
		// The size confirms that every object was written, including the last partial batch.
		assertEquals(1003, service.getSegmentSize(s));
	}
}
