/*
 * Runs graph queries on one segment holding a hub node p, N leaf nodes and N edges from p to each
 * leaf, with N set past the binding iterator's page size so results must span more than one page.
 * One test starts at p and follows its edges; the other takes every object as a root. Both check
 * the number of matches and that no bound URI repeats.
 */
package ai.vital.dydb.query;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import ai.vital.service.dynamodb.DynamoDBServiceImpl;
import ai.vital.service.dynamodb.TestSupport;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.query.QueryContainerType;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQuery;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalsigns.model.GraphMatch;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.query.graph.Arc;

public class SingleSegmentGraphQueryTest {

	/**
	 * Fifty past one page, so iteration must cross a page boundary; were PAGE_SIZE 100, N would be
	 * 150 and the segment would hold 301 objects.
	 */
	static final int N = DynamoDBBindingElementIterator.PAGE_SIZE + 50;

	static DynamoDBServiceImpl service;

	static DynamoDBVitalSegment seg;

	@BeforeClass
	public static void setUp() throws Exception {
		service = TestSupport.service(TestSupport.driver(false));
		seg = service.addSegment(TestSupport.segment("urn:gp", "gp", true));
		// dynalite keys index entries by the index key plus 6 hex digits of a hash of the table
		// key, so rows with equal index keys can collide ("urn:q7" and "urn:q50" do): these
		// URIs are checked not to.
		List<GraphObject> objects = new ArrayList<GraphObject>();
		objects.add(TestSupport.node("urn:p", "p"));
		for(int i = 0; i < N; i++) {
			objects.add(TestSupport.node("urn:n" + i, "q"));
			objects.add(TestSupport.edge("urn:e" + i, "urn:p", "urn:n" + i));
		}
		service.save(VitalServiceConstants.NO_TRANSACTION, seg, objects, Arrays.asList(seg));
	}

	static VitalGraphQuery query() {
		VitalGraphQuery q = new VitalGraphQuery();
		q.setSegments(Arrays.asList(seg.getSegment()));
		// The top arc's label is the key under which each match binds its root object.
		q.getTopArc().setLabel("top");
		return q;
	}

	/**
	 * Collects the URIs bound under one label across all GraphMatch results; a set size equal to
	 * the result count means no URI repeats.
	 */
	static Set<String> bound(ResultList rl, String label) {
		Set<String> uris = new HashSet<String>();
		for(GraphObject g : rl) uris.add(((GraphMatch) g).getBoundObjects().get(label).getURI());
		return uris;
	}

	@Test
	public void edgesOverOnePageYieldEveryEndpointOnce() throws Exception {
		VitalGraphQuery q = query();
		VitalGraphCriteriaContainer c = new VitalGraphCriteriaContainer(QueryContainerType.and);
		// Only p has name p, so the top arc binds p alone and every match comes from its edges.
		c.add(new VitalGraphQueryPropertyCriterion(TestSupport.NS + "hasName", VitalGraphQueryPropertyCriterion.Comparator.EQ, "p"));
		q.getTopArc().setEndpointContainer(c);
		Arc a = new Arc(true, false);
		a.setLabel("n");
		q.getTopArc().addChild(a);
		ResultList rl = service.graphQuery(Arrays.asList(seg), q);
		// One match per edge from p, N in all, each binding a different leaf under n.
		assertEquals(N, rl.getResults().size());
		assertEquals(N, bound(rl, "n").size());
	}

	@Test
	public void rootsOverOnePageAreAllVisited() throws Exception {
		// no endpoint criteria: every object is a root (1 + N nodes, N edges)
		ResultList rl = service.graphQuery(Arrays.asList(seg), query());
		assertEquals(2 * N + 1, rl.getResults().size());
		assertEquals(2 * N + 1, bound(rl, "top").size());
	}
}
