/*
 * Runs export queries over a segment of three nodes and two edges, paging by offset and limit with
 * and without a dataset filter, and over a second segment whose objects exceed one scan. The
 * driver, service and first segment are static and set once in setUp. Export keeps per-segment
 * state in the static segmentToImpl map, keyed by table prefix, and the first test ends by
 * removing its segment to check that this state goes too.
 */
package ai.vital.dydb.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.service.dynamodb.DynamoDBServiceImpl;
import ai.vital.service.dynamodb.TestSupport;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalExportQuery;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.properties.Property_hasProvenance;

public class ExportQueryImplTest {

	static DynamoDBDriver driver;

	static DynamoDBServiceImpl service;

	static DynamoDBVitalSegment segment;

	@BeforeClass
	public static void setUp() throws Exception {
		driver = TestSupport.driver(false);
		service = TestSupport.service(driver);
		segment = service.addSegment(TestSupport.segment("urn:exp", "exp", false));
		List<GraphObject> objects = new ArrayList<GraphObject>();
		objects.add(TestSupport.node("urn:n1", "one"));
		objects.add(TestSupport.node("urn:n2", "two"));
		objects.add(TestSupport.node("urn:n3", "three"));
		objects.add(TestSupport.edge("urn:e1", "urn:n1", "urn:n2"));
		objects.add(TestSupport.edge("urn:e2", "urn:n2", "urn:n3"));
		// Provenance marks n1 and e1 with ds1 and n2 with ds2; n3 and e2 have none, so a ds1
		// export should return exactly n1 and e1.
		objects.get(0).set(Property_hasProvenance.class, "urn:ds1");
		objects.get(3).set(Property_hasProvenance.class, "urn:ds1");
		objects.get(1).set(Property_hasProvenance.class, "urn:ds2");
		service.save(VitalServiceConstants.NO_TRANSACTION, segment, objects, Arrays.asList(segment));
	}

	/**
	 * One export page: offset and limit go to the query, and a null dataset means no dataset
	 * filter.
	 */
	static ResultList export(DynamoDBVitalSegment segment, int offset, int limit, String dataset) throws Exception {
		VitalExportQuery q = new VitalExportQuery();
		q.setSegments(Arrays.asList(segment.getSegment()));
		q.setOffset(offset);
		q.setLimit(limit);
		q.setDatasetURI(dataset);
		return service.selectQuery(Arrays.asList(segment), q);
	}

	/** The URIs of all pages of the given size over 5 objects, sorted, then the last page's total. */
	static List<String> allPages(int limit, String dataset) throws Exception {
		List<String> uris = new ArrayList<String>();
		ResultList rl = null;
		// With 5 objects, limit 2 reads offsets 0, 2 and 4, limit 10 reads only offset 0, and
		// limit 1 reads 0 to 4; rl keeps the last page for its total.
		for(int offset = 0; offset < 5; offset += limit) {
			rl = export(segment, offset, limit, dataset);
			for(GraphObject g : rl) uris.add(g.getURI());
		}
		// Sorting removes page and scan order, so only which URIs came back is checked.
		Collections.sort(uris);
		uris.add("total " + rl.getTotalResults());
		return uris;
	}

	@Test
	public void pagesTotalDatasetAndCachedState() throws Exception {
		// Three pages of at most 2 objects cover all five with no URI lost or repeated.
		assertEquals(Arrays.asList("urn:e1", "urn:e2", "urn:n1", "urn:n2", "urn:n3", "total 5"), allPages(2, null));
		// With the ds1 filter only n1 and e1 come back, yet the total stays 5, the count of all
		// objects rather than of matches.
		assertEquals(Arrays.asList("urn:e1", "urn:n1", "total 5"), allPages(10, "urn:ds1"));
		// pages of one position, most of them dropped by the filter (the total is 0 until every
		// table has been read to its end)
		assertEquals(Arrays.asList("urn:e1", "urn:n1"), allPages(1, "urn:ds1").subList(0, 2));

		// the per-segment export state (table counts, resume keys) goes with the segment
		String prefix = CoreUtils.getTableNamePrefix(driver, segment);
		// Earlier exports left an entry under this segment's table prefix; removing the segment
		// must take it away.
		assertTrue(ExportQueryImpl.segmentToImpl.containsKey(prefix));
		service.removeSegment(segment, false);
		assertFalse(ExportQueryImpl.segmentToImpl.containsKey(prefix));
	}

	@Test
	public void pageLargerThanOneScanIsRead() throws Exception {
		// 15 objects of about 100 KB each, while one scan returns at most 1 MB
		DynamoDBVitalSegment large = service.addSegment(TestSupport.segment("urn:expl", "expl", false));
		List<GraphObject> objects = new ArrayList<GraphObject>();
		for(int i = 0; i < 15; i++) {
			List<String> tags = new ArrayList<String>();
			for(int j = 0; j < 100; j++) tags.add(j + String.join("", Collections.nCopies(1000, "t")));
			GraphObject n = TestSupport.node("urn:l" + i, "l");
			n.setProperty("tags", tags);
			objects.add(n);
		}
		service.save(VitalServiceConstants.NO_TRANSACTION, large, objects, Arrays.asList(large));
		// A limit of 20 exceeds the 15 objects, so one page must gather rows from several scans:
		// about 1.5 MB of items is more than one 1 MB scan returns.
		ResultList rl = export(large, 0, 20, null);
		assertEquals(15, rl.getResults().size());
		assertEquals(Integer.valueOf(15), rl.getTotalResults());
	}
}
