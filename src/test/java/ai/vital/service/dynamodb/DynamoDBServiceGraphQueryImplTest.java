/*
 * Exercises graph queries of DynamoDBServiceImpl against a fixture of two segments built once in
 * setUp. Segment gA holds nodes a, b, c, d, s and big, edges a→b, a→d, b→c and s→big, and a
 * hyperedge a→h; gB holds node z and an edge a→z whose source lives in gA. Each test builds a
 * VitalGraphQuery with query and arc, runs it through service.graphQuery with store as the known
 * segments, and flattens the GraphMatch results with rows into sorted strings, so assertions do
 * not depend on result order. The static fields are shared by all tests, which only read them.
 */
package ai.vital.service.dynamodb;

import static org.junit.Assert.assertEquals;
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
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.query.CollectStats;
import ai.vital.vitalservice.query.QueryContainerType;
import ai.vital.vitalservice.query.QueryTime;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQuery;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalsigns.model.GraphMatch;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.properties.Property_hasSegmentID;
import ai.vital.vitalsigns.query.graph.Arc;

public class DynamoDBServiceGraphQueryImplTest {

	static DynamoDBServiceImpl service;

	static DynamoDBVitalSegment segA, segB;

	/**
	 * Every graphQuery call receives both segments as the known set; the query's own segment list,
	 * matched by ID, decides which of them are searched.
	 */
	static List<DynamoDBVitalSegment> store;

	// 700 two-byte characters: 1400 UTF-8 bytes
	static final String BIG = String.join("", Collections.nCopies(700, "é"));

	@BeforeClass
	public static void setUp() throws Exception {
		DynamoDBDriver driver = TestSupport.driver(false);
		service = TestSupport.service(driver);
		segA = service.addSegment(TestSupport.segment("urn:gA", "gA", true));
		segB = service.addSegment(TestSupport.segment("urn:gB", "gB", true));
		store = Arrays.asList(segA, segB);

		TestSupport.TestHyperNode h = new TestSupport.TestHyperNode();
		h.setURI("urn:h");
		TestSupport.TestHyperEdge ah = new TestSupport.TestHyperEdge();
		ah.setURI("urn:ah");
		ah.setSourceURI("urn:a");
		ah.setDestinationURI("urn:h");
		// The edge names x and y let a connector criterion pick one of a's two outgoing edges.
		GraphObject ab = TestSupport.edge("urn:ab", "urn:a", "urn:b");
		ab.setProperty("name", "x");
		GraphObject ad = TestSupport.edge("urn:ad", "urn:a", "urn:d");
		ad.setProperty("name", "y");
		GraphObject d = TestSupport.node("urn:d", "d");
		// d's nickName "dee" is the sub-property value that expanded criteria must also check.
		d.setProperty("nickName", "dee");
		List<GraphObject> a = Arrays.<GraphObject>asList(TestSupport.node("urn:a", "a"), TestSupport.node("urn:b", "b"),
				TestSupport.node("urn:c", "c"), d, ab, ad, TestSupport.edge("urn:bc", "urn:b", "urn:c"),
				h, ah, TestSupport.node("urn:s", "s"), TestSupport.node("urn:big", BIG), TestSupport.edge("urn:sbig", "urn:s", "urn:big"));
		// a, h and the hyperedge ah are all saved in gA, so a hyper arc from a finds h without gB.
		service.save(VitalServiceConstants.NO_TRANSACTION, segA, a, store);
		List<GraphObject> b = Arrays.<GraphObject>asList(TestSupport.node("urn:z", "z"), TestSupport.edge("urn:az", "urn:a", "urn:z"));
		// Edge az sits in gB while its source a sits in gA, so a query over gA alone never sees
		// it.
		service.save(VitalServiceConstants.NO_TRANSACTION, segB, b, store);
	}

	/**
	 * Builds only the URI and segment ID that a query names; the service resolves it against store
	 * by ID, not by URI, as unknownSegmentIdOrEmptySegmentsRefused shows.
	 */
	static VitalSegment querySegment(String uri, String id) {
		VitalSegment s = new VitalSegment();
		s.setURI(uri);
		s.set(Property_hasSegmentID.class, id);
		return s;
	}

	static VitalGraphCriteriaContainer name(String value) {
		// Holds a single EQ criterion on hasName in an and container; expandedName takes it back
		// out with get(0) to change its comparator.
		VitalGraphCriteriaContainer c = new VitalGraphCriteriaContainer(QueryContainerType.and);
		c.add(new VitalGraphQueryPropertyCriterion(TestSupport.NS + "hasName", VitalGraphQueryPropertyCriterion.Comparator.EQ, value));
		return c;
	}

	// a query whose top arc binds the object named rootName, segments by ID
	static VitalGraphQuery query(String rootName, String... segmentIds) {
		VitalGraphQuery q = new VitalGraphQuery();
		List<VitalSegment> segs = new ArrayList<VitalSegment>();
		// Each ID becomes a segment with URI "urn:" plus the ID, e.g. gA gives urn:gA, which
		// matches the fixture's URIs even though only the ID is used for lookup.
		for(String id : segmentIds) segs.add(querySegment("urn:" + id, id));
		q.setSegments(segs);
		// The root is selected by name, so the top arc binds the one object called rootName, under
		// the label "top" that rows reads.
		q.getTopArc().setEndpointContainer(name(rootName));
		q.getTopArc().setLabel("top");
		return q;
	}

	/**
	 * Adds a child arc under parent and returns it, so calls nest: arc(arc(top, "n", ...), "m",
	 * ...) walks two hops. With forward false the edge is followed from its destination back to
	 * its source, and with hyper true hyperedges are followed.
	 */
	static Arc arc(Arc parent, String label, boolean forward, boolean hyper) {
		Arc a = new Arc(forward, hyper);
		a.setLabel(label);
		parent.addChild(a);
		return a;
	}

	// each match as "endpoint/connector ..." per label, sorted
	static List<String> rows(ResultList rl, String... labels) {
		List<String> rows = new ArrayList<String>();
		for(GraphObject g : rl) {
			GraphMatch m = (GraphMatch) g;
			StringBuilder sb = new StringBuilder();
			for(String l : labels) {
				// A connector is bound under the label plus "_connector"; the top arc has none, so
				// its part is the bare URI, e.g. "urn:a urn:b/urn:ab" for labels top and n.
				GraphObject c = m.getBoundObjects().get(l + "_connector");
				sb.append(sb.length() > 0 ? " " : "").append(m.getBoundObjects().get(l).getURI()).append(c != null ? "/" + c.getURI() : "");
			}
			rows.add(sb.toString());
		}
		// Sorting makes the list independent of the order in which the service returns matches.
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void forwardTwoHopReverseAndHyperedgeArcs() throws Exception {
		VitalGraphQuery q = query("a", "gA");
		arc(q.getTopArc(), "n", true, false);
		// Only gA is searched, so a→z in gB is absent, while both a→b and a→d are found.
		assertEquals(Arrays.asList("urn:a urn:b/urn:ab", "urn:a urn:d/urn:ad"), rows(service.graphQuery(store, q), "top", "n"));

		q = query("a", "gA");
		arc(arc(q.getTopArc(), "n", true, false), "m", true, false);
		// The second hop from b reaches c; d has no outgoing edge, so the path through d yields no
		// match.
		assertEquals(Arrays.asList("urn:a urn:b/urn:ab urn:c/urn:bc"), rows(service.graphQuery(store, q), "top", "n", "m"));

		q = query("c", "gA");
		arc(q.getTopArc(), "p", false, false);
		// Following bc backwards from c binds b, with bc as the connector.
		assertEquals(Arrays.asList("urn:c urn:b/urn:bc"), rows(service.graphQuery(store, q), "top", "p"));

		q = query("a", "gA");
		arc(q.getTopArc(), "h", true, true);
		// Only the hyperedge is followed, so neither b nor d appears.
		assertEquals(Arrays.asList("urn:a urn:h/urn:ah"), rows(service.graphQuery(store, q), "top", "h"));
	}

	@Test
	public void connectorAndEndpointCriteriaRemoveMatches() throws Exception {
		VitalGraphQuery q = query("a", "gA");
		arc(q.getTopArc(), "n", true, false).setConnectorContainer(name("x"));
		// The connector criterion hasName = x keeps ab and drops ad, whose name is y.
		assertEquals(Arrays.asList("urn:a urn:b/urn:ab"), rows(service.graphQuery(store, q), "top", "n"));

		q = query("a", "gA");
		arc(q.getTopArc(), "n", true, false).setEndpointContainer(name("d"));
		// The endpoint criterion is applied to the node the arc reaches, so only d passes.
		assertEquals(Arrays.asList("urn:a urn:d/urn:ad"), rows(service.graphQuery(store, q), "top", "n"));
	}

	// the endpoints of the arc from a whose name or nickname, a sub-property of name, passes
	static List<String> expandedName(VitalGraphQueryPropertyCriterion.Comparator comparator, String value) throws Exception {
		VitalGraphCriteriaContainer c = name(value);
		// Reuses the criterion built by name and switches on property expansion, so the comparator
		// is also applied to sub-properties of hasName such as nickName.
		VitalGraphQueryPropertyCriterion criterion = (VitalGraphQueryPropertyCriterion) c.get(0);
		criterion.setComparator(comparator);
		criterion.setExpandProperty(true);
		VitalGraphQuery q = query("a", "gA");
		arc(q.getTopArc(), "n", true, false).setEndpointContainer(c);
		return rows(service.graphQuery(store, q), "top", "n");
	}

	@Test
	public void endpointCriteriaOnSubPropertiesAndS3Strings() throws Exception {
		// d's nickname "dee" differs, b has no nickname
		assertEquals(Arrays.asList("urn:a urn:d/urn:ad"), expandedName(VitalGraphQueryPropertyCriterion.Comparator.EQ, "d"));
		// With NE x, the names b and d and d's nickname dee all differ from x, so both endpoints
		// stay.
		assertEquals(Arrays.asList("urn:a urn:b/urn:ab", "urn:a urn:d/urn:ad"), expandedName(VitalGraphQueryPropertyCriterion.Comparator.NE, "x"));

		VitalGraphQuery q = query("s", "gA");
		// BIG, 1400 UTF-8 bytes, is matched against the stored name that
		// largeStringComesBackFromS3WithDetailedStats shows is read through S3.
		arc(q.getTopArc(), "n", true, false).setEndpointContainer(name(BIG));
		assertEquals(Arrays.asList("urn:s urn:big/urn:sbig"), rows(service.graphQuery(store, q), "top", "n"));
	}

	@Test
	public void queryAcrossTwoSegments() throws Exception {
		VitalGraphQuery q = query("a", "gA", "gB");
		arc(q.getTopArc(), "n", true, false);
		// With gB added, az joins the a→b and a→d matches.
		assertEquals(Arrays.asList("urn:a urn:b/urn:ab", "urn:a urn:d/urn:ad", "urn:a urn:z/urn:az"), rows(service.graphQuery(store, q), "top", "n"));

		// root in B, connector in B, endpoint in A
		q = query("z", "gB", "gA");
		arc(q.getTopArc(), "p", false, false);
		assertEquals(Arrays.asList("urn:z urn:a/urn:az"), rows(service.graphQuery(store, q), "top", "p"));
	}

	@Test
	public void largeStringComesBackFromS3WithDetailedStats() throws Exception {
		VitalGraphQuery q = query("s", "gA");
		// Detailed stats record a QueryTime per lookup, and their descriptions are checked below.
		q.setCollectStats(CollectStats.detailed);
		arc(q.getTopArc(), "n", true, false);
		ResultList rl = service.graphQuery(store, q);
		assertEquals(1, rl.getResults().size());
		// The node bound under label n is the big node; its full 700-character name must come back
		// intact.
		GraphObject big = ((GraphMatch) rl.getResults().get(0).getGraphObject()).getBoundObjects().get("n");
		assertEquals(BIG, String.valueOf(big.getProperty("name")));

		List<String> kinds = new ArrayList<String>();
		for(QueryTime t : rl.getQueryStats().getQueriesTimes()) kinds.add(t.getDescription());
		// The failure message prints every description, so a missing kind is easy to see.
		assertTrue(kinds.toString(), kinds.contains("connector query") && kinds.contains("S3"));
	}

	@Test
	public void statsOnlyWhenAsked() throws Exception {
		VitalGraphQuery q = query("a", "gA");
		arc(q.getTopArc(), "n", true, false);
		// Without setCollectStats the result carries no stats object at all.
		assertNull(service.graphQuery(store, q).getQueryStats());
		q.setCollectStats(CollectStats.normal);
		ResultList rl = service.graphQuery(store, q);
		assertEquals(2, rl.getResults().size());
		// Normal stats give totals only: no per-query times, and the total query time is at least
		// the database time.
		assertNull(rl.getQueryStats().getQueriesTimes());
		assertTrue(rl.getQueryStats().getQueryTimeMS() >= rl.getQueryStats().getDatabaseTimeMS());
	}

	@Test
	public void unknownSegmentIdOrEmptySegmentsRefused() throws Exception {
		VitalGraphQuery q = query("a", "gA");
		// the URI of a store segment does not help: segments are matched by ID
		q.setSegments(Arrays.asList(querySegment("urn:gA", "nope")));
		try {
			service.graphQuery(store, q);
			fail("unknown segment ID accepted");
		} catch(DynamoDBException e) {
			// The error names the ID that could not be resolved.
			assertTrue(e.getMessage().contains("nope"));
		}
		// An empty segment list is refused as well, whatever segments the known store holds.
		q.setSegments(new ArrayList<VitalSegment>());
		try {
			service.graphQuery(store, q);
			fail("empty segments accepted");
		} catch(RuntimeException e) {
			assertTrue(e.getMessage().contains("must not be empty"));
		}
	}
}
