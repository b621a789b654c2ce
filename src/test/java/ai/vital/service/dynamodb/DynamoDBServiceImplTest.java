package ai.vital.service.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreOperations;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.util.CreateServiceTables;
import ai.vital.dydb.util.DeleteServiceTables;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalsigns.model.GraphObject;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndexDescription;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

public class DynamoDBServiceImplTest {

	static DynamoDBDriver driver;

	static DynamoDBServiceImpl service;

	@BeforeClass
	public static void setUp() {
		driver = TestSupport.driver(true);
		service = TestSupport.service(driver);
	}

	private static List<String> tables(DynamoDBDriver d) {
		return CoreUtils.getAllTables(d);
	}

	@Test
	public void serviceTablesAreCreatedCheckedAndDeletedByPrefix() {
		DynamoDBDriver d = TestSupport.driver(true);
		assertFalse(CreateServiceTables.systemTablesExist(d));
		CreateServiceTables.createServiceTables(d);
		assertTrue(CreateServiceTables.systemTablesExist(d));
		assertTrue(tables(d).containsAll(Arrays.asList(d.getTablesPrefix() + "Transactions", d.getTablesPrefix() + "TransactionsImages")));

		String other = "other_" + d.getTablesPrefix() + "table";
		d.getClient().createTable(new CreateTableRequest().withTableName(other)
				.withKeySchema(new KeySchemaElement("URI", KeyType.HASH))
				.withAttributeDefinitions(new AttributeDefinition("URI", ScalarAttributeType.S))
				.withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)));
		DeleteServiceTables.deleteServiceTables(d);
		assertEquals(Collections.emptyList(), tables(d));
		assertTrue(d.getClient().listTables().getTableNames().contains(other));
		DeleteServiceTables.deleteTable(d, other);
	}

	/**
	 * Only Node stored, not indexed: a table without indexes, which dynalite drops at once.
	 */
	static final String NODES_ONLY = TestSupport.provisioningText(true, false).replaceAll("(Edge|HyperNode) \\{ stored = true", "$1 { stored = false");

	@Test
	public void segmentTablesAndListing() throws Exception {
		DynamoDBDriver driver = TestSupport.driver(false);
		DynamoDBServiceImpl service = TestSupport.service(driver);
		// "urn:seg12" encodes without '=' padding, "urn:seg1" with it.
		DynamoDBVitalSegment s1 = service.addSegment(TestSupport.segment("urn:seg12", "seg12", true));
		DynamoDBVitalSegment s2 = service.addSegment(TestSupport.segment("urn:seg1", "seg1", NODES_ONLY));
		String p1 = CoreUtils.getTableNamePrefix(driver, s1);
		String p2 = CoreUtils.getTableNamePrefix(driver, s2);
		List<String> all = tables(driver);
		for(String t : new String[]{"Node", "Edge", "HyperNode", "HyperEdge", "properties"}) assertTrue(t, all.contains(p1 + t));
		assertTrue(all.contains(p2 + "Node"));
		assertFalse(all.contains(p2 + "Edge") || all.contains(p2 + "properties"));

		TableDescription edges = driver.getClient().describeTable(p1 + "Edge").getTable();
		List<String> indexes = new ArrayList<String>();
		for(GlobalSecondaryIndexDescription g : edges.getGlobalSecondaryIndexes()) indexes.add(g.getIndexName());
		assertTrue(indexes.containsAll(Arrays.asList(p1 + "Edge_src_uri_index", p1 + "Edge_dest_uri_index")));

		assertEquals(Arrays.asList("urn:seg1", "urn:seg12"), service.getAllSegments());

		service.removeSegment(s2, false);
		assertEquals(Arrays.asList("urn:seg1", "urn:seg12"), service.getAllSegments());
		service.removeSegment(s2, true);
		assertEquals(Arrays.asList("urn:seg12"), service.getAllSegments());
		try {
			service.removeSegment(TestSupport.segment("urn:none", "none", NODES_ONLY), true);
			fail("unknown segment removed");
		} catch(DynamoDBException e) {
			assertTrue(e.getMessage().contains("Segment not found"));
		}
	}

	@Test
	public void deleteAllSizeScanAndPing() throws Exception {
		DynamoDBVitalSegment s = service.addSegment(TestSupport.segment("urn:segsize", "segsize", NODES_ONLY));
		List<GraphObject> objects = new ArrayList<GraphObject>();
		objects.add(TestSupport.node("urn:n1", "one"));
		objects.add(TestSupport.node("urn:n2", "two"));
		objects.add(TestSupport.node("urn:n3", "three"));
		service.save(VitalServiceConstants.NO_TRANSACTION, s, objects, Arrays.asList(s));
		assertEquals(3, service.getSegmentSize(s));

		final List<String> scanned = new ArrayList<String>();
		service.scan(s, 1, new CoreOperations.ScanHandler() {
			public void onResultsPage(List<GraphObject> page) {
				for(GraphObject g : page) scanned.add(g.getURI());
			}
			public void onComplete() {
				scanned.add("done");
			}
		});
		Collections.sort(scanned);
		assertEquals(Arrays.asList("done", "urn:n1", "urn:n2", "urn:n3"), scanned);

		service.deleteAll(s);
		assertEquals(0, service.getSegmentSize(s));
		service.save(VitalServiceConstants.NO_TRANSACTION, s, TestSupport.node("urn:n4", "four"), Arrays.asList(s));
		assertEquals(1, service.getSegmentSize(s));
		service.ping();
	}
}
