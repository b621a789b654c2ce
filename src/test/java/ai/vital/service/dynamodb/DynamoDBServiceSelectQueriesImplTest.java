/*
 * Checks select, distinct and aggregation queries of DynamoDBServiceImpl over a fixture saved
 * once. Segment selA holds nodes a1 and a2, subclass node a3, and edge a4 from a1 to a2; selB
 * holds node b1. Helper methods build criteria (c, not, expand, type, box) and queries whose
 * segment list defaults to selA, and run always passes both segments as the ones the service
 * knows. Most cases go through is, which compares the sorted local names of the matches with a
 * space-joined string, so an empty string means no match.
 */
package ai.vital.service.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ai.vital.vitalservice.query.QueryContainerType.or;
import static ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.service.dynamodb.TestSupport.TestEdge;
import ai.vital.service.dynamodb.TestSupport.TestNode;
import ai.vital.service.dynamodb.TestSupport.TestSubNode;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.query.AggregationType;
import ai.vital.vitalservice.query.QueryContainerType;
import ai.vital.vitalservice.query.ResultElement;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQueryElement;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator;
import ai.vital.vitalservice.query.VitalGraphQueryTypeCriterion;
import ai.vital.vitalservice.query.VitalSelectAggregationQuery;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalservice.query.VitalSortProperty;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.URIProperty;

public class DynamoDBServiceSelectQueriesImplTest {

	static final String NS = TestSupport.NS;

	static DynamoDBServiceImpl service;

	static DynamoDBVitalSegment segA, segB;

	@BeforeClass
	public static void setUp() throws Exception {
		DynamoDBDriver driver = TestSupport.driver(false);
		service = TestSupport.service(driver);
		segA = service.addSegment(TestSupport.segment("urn:selA", "selA", true));
		segB = service.addSegment(TestSupport.segment("urn:selB", "selB", true));
		List<GraphObject> a = new ArrayList<GraphObject>();
		// a1 sets every property plus a nickName; a2 has different values; a3 leaves active and
		// link null, so EXISTS criteria can miss it.
		a.add(node(new TestNode(), "urn:a1", "Alpha", 1, 1.5, 1000L, true, "urn:l1", Arrays.asList("red", "blue")));
		a.get(0).setProperty("nickName", "Al");
		a.add(node(new TestNode(), "urn:a2", "beta", 2, 2.5, 2000L, false, "urn:l2", Arrays.asList("green")));
		// a3 is a TestSubNode, so only an expanded TestNode type criterion reaches it.
		a.add(node(new TestSubNode(), "urn:a3", "Gamma", 3, 4.0, 3000L, null, null, Arrays.asList("red")));
		// The edge a4 has none of the node properties, which shows how each comparator treats a
		// missing property.
		a.add(TestSupport.edge("urn:a4", "urn:a1", "urn:a2"));
		// Both saves list both segments as known; each object lands in the segment passed as the
		// second argument.
		service.save(VitalServiceConstants.NO_TRANSACTION, segA, a, Arrays.asList(segA, segB));
		service.save(VitalServiceConstants.NO_TRANSACTION, segB, Arrays.<GraphObject>asList(TestSupport.node("urn:b1", "Delta")), Arrays.asList(segA, segB));
	}

	/**
	 * Sets values under short property names, which the criteria reach as NS plus "has" and the
	 * capitalised name, e.g. name as NS + "hasName".
	 */
	static TestNode node(TestNode n, String uri, String name, int count, double amount, long when, Boolean active, String link, List<String> tags) {
		n.setURI(uri);
		n.setProperty("name", name);
		n.setProperty("count", count);
		n.setProperty("amount", amount);
		n.setProperty("when", new Date(when));
		n.setProperty("active", active);
		n.setProperty("link", link);
		n.setProperty("tags", tags);
		return n;
	}

	static VitalGraphQueryPropertyCriterion c(String prop, Comparator comp, Object value) {
		// URI stays bare as the built-in property; every other name is qualified with the test
		// namespace.
		return new VitalGraphQueryPropertyCriterion(prop.equals("URI") ? prop : NS + prop, comp, value);
	}

	static VitalGraphQueryPropertyCriterion not(VitalGraphQueryPropertyCriterion c) {
		c.setNegative(true);
		return c;
	}

	static VitalGraphQueryPropertyCriterion expand(VitalGraphQueryPropertyCriterion c) {
		c.setExpandProperty(true);
		return c;
	}

	static VitalGraphQueryTypeCriterion type(Class<? extends GraphObject> cls, boolean expand) {
		VitalGraphQueryTypeCriterion t = new VitalGraphQueryTypeCriterion(cls);
		t.setExpandTypes(expand);
		return t;
	}

	static VitalGraphCriteriaContainer box(QueryContainerType type, VitalGraphQueryElement... elements) {
		VitalGraphCriteriaContainer c = new VitalGraphCriteriaContainer(type);
		c.addAll(Arrays.asList(elements));
		return c;
	}

	static <Q extends VitalSelectQuery> Q query(Q q, VitalGraphQueryElement... criteria) {
		q.getCriteriaContainer().addAll(Arrays.asList(criteria));
		// Searches only segment A unless a test resets the segments.
		q.setSegments(Arrays.asList(segA.getSegment()));
		return q;
	}

	static ResultList run(VitalSelectQuery q) throws DynamoDBException {
		// Both segments are always known to the service; the query's own list selects which are
		// searched, while refused passes other known sets.
		return service.selectQuery(Arrays.asList(segA, segB), q);
	}

	static List<String> l(String... s) {
		return Arrays.asList(s);
	}

	static List<String> uris(ResultList rl) {
		List<String> l = new ArrayList<String>();
		for(GraphObject g : rl) l.add(g.getURI());
		return l;
	}

	/** Checks the local names of segment A's objects matching all the criteria, sorted. */
	static void is(String expected, VitalGraphQueryElement... criteria) throws DynamoDBException {
		List<String> l = uris(run(query(new VitalSelectQuery(), criteria)));
		Collections.sort(l);
		// E.g. matches urn:a2 and urn:a3 give "a2 a3"; no match gives an empty string.
		assertEquals(expected, String.join(" ", l).replace("urn:", ""));
	}

	@Test
	public void comparatorsOnValueTypes() throws Exception {
		is("a2", c("hasName", EQ, "beta"));
		// GT 1 gives a2 and a3; a4 has no count and is never matched.
		is("a2 a3", c("hasCount", GT, 1));
		is("a2 a3", c("hasCount", GE, 2));
		is("a1", c("hasCount", LT, 2));
		is("a1 a2", c("hasCount", LE, 2));
		// Dates compare by time: 2000 ms matches a2 (2000) and a3 (3000).
		is("a2 a3", c("hasWhen", GE, new Date(2000)));
		is("a1", c("hasActive", EQ, true));
		is("a2", c("hasActive", EQ, false));
		is("a2", c("hasLink", EQ, new URIProperty("urn:l2")));
		is("a3", c("URI", EQ, "urn:a3"));
		is("a1 a2", c("hasActive", EXISTS, null));
		// a3's active was set to null and a4 never had one, so both lack the property.
		is("a3 a4", c("hasActive", NOT_EXISTS, null));
		is("a1", c("hasName", EQ_CASE_INSENSITIVE, "ALPHA"));
		// Case folding makes "mM" hit the "mm" in Gamma only.
		is("a3", c("hasName", CONTAINS_CASE_INSENSITIVE, "mM"));
		is("a1 a3", c("hasTags", CONTAINS, "red"));
		// Only a2 is returned: a4 has no tags and is not matched by NOT_CONTAINS.
		is("a2", c("hasTags", NOT_CONTAINS, "red"));
		is("a1 a2", c("hasName", ONE_OF, l("Alpha", "beta")));
	}

	@Test
	public void containersNegationAndTypes() throws Exception {
		is("a1 a3", box(or, c("hasName", EQ, "Alpha"), c("hasCount", EQ, 3)));
		// Top-level criteria are combined with and: of a1 and a2 from the or container, only a2
		// has a count of at least 2.
		is("a2", box(or, c("hasName", EQ, "Alpha"), c("hasName", EQ, "beta")), c("hasCount", GE, 2));
		// Negating GT 1 gives a1 but not a4, which has no count at all.
		is("a1", not(c("hasCount", GT, 1)));
		is("a2 a3", not(c("hasName", EQ_CASE_INSENSITIVE, "ALPHA")));
		// A negated EXISTS does return the objects that lack active.
		is("a3 a4", not(c("hasActive", EXISTS, null)));

		// Without expansion the type matches TestNode exactly and excludes the subclass node a3.
		is("a1 a2", type(TestNode.class, false));
		is("a1 a2 a3", type(TestNode.class, true));
		is("a4", type(TestEdge.class, true));
		// a type criterion beside a property criterion is applied as a filter of the property query
		is("a2", type(TestNode.class, false), c("hasCount", GE, 2));
		is("a2 a3", type(TestNode.class, true), c("hasCount", GE, 2));
		// An or of two exact types covers a3 through TestSubNode and a1, a2 through TestNode.
		is("a1 a2 a3", box(or, type(TestSubNode.class, false), type(TestNode.class, false)));
	}

	@Test
	public void negatedAndNestedTypeCriteria() throws Exception {
		// the nested container keeps the type filter from being built before the negated type is
		// expanded into its subclasses
		is("a4", not(type(TestNode.class, true)), c("hasActive", NOT_EXISTS, null), box(or, type(TestEdge.class, false), type(TestSubNode.class, false)));
		// an object has one type, so it is never of both
		is("", c("hasActive", NOT_EXISTS, null), box(QueryContainerType.and, type(TestNode.class, false), type(TestSubNode.class, false)));
	}

	@Test
	public void expandedCriteriaReachSubProperties() throws Exception {
		// a1's nickname, a sub-property of its name, is "Al"
		is("a1 a2", expand(c("hasName", ONE_OF, l("Al", "beta"))));
		// Negated and expanded: a2 is dropped for beta and a4 has no name, which leaves a1 and a3.
		is("a1 a3", not(expand(c("hasName", EQ_CASE_INSENSITIVE, "BETA"))));
		// Among Alpha, Al, beta and Gamma, only beta contains "et" when case is ignored.
		is("a1 a3", not(expand(c("hasName", CONTAINS_CASE_INSENSITIVE, "ET"))));
	}

	@Test
	public void existsOfANumberBesideAnotherCriterion() throws Exception {
		// EXISTS on an integer property, combined with a name match, keeps a2.
		is("a2", c("hasCount", EXISTS, null), c("hasName", EQ, "beta"));
	}

	@Test
	public void sortPagingAndProjection() throws Exception {
		VitalSelectQuery q = query(new VitalSelectQuery(), type(TestNode.class, true));
		// The flag true sorts descending here: counts 3, 2 and 1 give a3, a2, a1.
		q.setSortProperties(Arrays.asList(new VitalSortProperty(NS + "hasCount", true)));
		assertEquals(l("urn:a3", "urn:a2", "urn:a1"), uris(run(q)));
		q.setSortProperties(Arrays.asList(new VitalSortProperty(NS + "hasName", false)));
		// Ascending name order puts upper case first: Alpha, Gamma, then beta.
		assertEquals(l("urn:a1", "urn:a3", "urn:a2"), uris(run(q)));

		q.setOffset(1);
		q.setLimit(1);
		ResultList rl = run(q);
		// Offset 1 with limit 1 over a1, a3, a2 gives a3, while the total still counts all three.
		assertEquals(l("urn:a3"), uris(rl));
		assertEquals(Integer.valueOf(3), rl.getTotalResults());

		q.setProjectionOnly(true);
		rl = run(q);
		// Projection only returns no objects but keeps the total.
		assertEquals(0, rl.getResults().size());
		assertEquals(Integer.valueOf(3), rl.getTotalResults());
	}

	@Test
	public void queryOverTwoSegments() throws Exception {
		VitalSelectQuery q = query(new VitalSelectQuery(), type(TestNode.class, true));
		q.setSegments(Arrays.asList(segA.getSegment(), segB.getSegment()));
		ResultList all = run(q);
		// b1 from segment B joins the three TestNode objects of A, so the total is 4.
		assertEquals(Integer.valueOf(4), all.getTotalResults());
		List<String> sorted = new ArrayList<String>(uris(all));
		Collections.sort(sorted);
		assertEquals(l("urn:a1", "urn:a2", "urn:a3", "urn:b1"), sorted);

		// two pages of two make up the whole list, and running a page again gives the same page
		q.setLimit(2);
		List<String> pages = new ArrayList<String>(uris(run(q)));
		q.setOffset(2);
		List<String> second = uris(run(q));
		// Running the query leaves the offset the caller set unchanged.
		assertEquals(2, q.getOffset());
		assertEquals(second, uris(run(q)));
		pages.addAll(second);
		// The two pages joined equal the unpaged order exactly, so paging over the merged segments
		// is stable.
		assertEquals(uris(all), pages);

		q.setProjectionOnly(true);
		ResultList rl = run(q);
		assertEquals(Integer.valueOf(4), rl.getTotalResults());
		assertEquals(0, rl.getResults().size());
	}

	@Test
	public void pagesOverTwoSegmentsKeepTheTopResults() throws Exception {
		// segment A gives Gamma's a3 before Alpha's a1, while the merge ranks a3 first
		VitalSelectQuery q = query(new VitalSelectQuery(), c("hasName", ONE_OF, l("Gamma", "Alpha")));
		q.setSegments(Arrays.asList(segA.getSegment(), segB.getSegment()));
		q.setLimit(1);
		List<String> pages = new ArrayList<String>(uris(run(q)));
		q.setOffset(1);
		pages.addAll(uris(run(q)));
		assertEquals(l("urn:a3", "urn:a1"), pages);
	}

	/**
	 * Collects the distinct hasName values of the TestNode objects in segment A, read from each
	 * result's "value" property; first and last keep only one end of the sorted list.
	 */
	static List<Object> distinct(String sort, boolean first, boolean last) throws DynamoDBException {
		VitalSelectQuery q = query(new VitalSelectQuery(), type(TestNode.class, true));
		q.setDistinct(true);
		q.setPropertyURI(NS + "hasName");
		q.setDistinctSort(sort);
		q.setDistinctFirst(first);
		q.setDistinctLast(last);
		List<Object> values = new ArrayList<Object>();
		for(GraphObject g : run(q)) values.add(((IProperty) g.getProperty("value")).rawValue());
		return values;
	}

	@Test
	public void distinctValues() throws Exception {
		// The sort is case-sensitive, so "beta" follows "Gamma".
		assertEquals(Arrays.<Object>asList("Alpha", "Gamma", "beta"), distinct("asc", false, false));
		assertEquals(Arrays.<Object>asList("beta", "Gamma", "Alpha"), distinct("desc", false, false));
		assertEquals(Arrays.<Object>asList("Alpha"), distinct("asc", true, false));
		// last with asc gives the greatest value, beta.
		assertEquals(Arrays.<Object>asList("beta"), distinct("asc", false, true));
	}

	/** Aggregates over segment A, or over the given segments. */
	static Object aggregate(AggregationType type, String property, VitalSegment... segments) throws DynamoDBException {
		VitalSelectAggregationQuery q = query(new VitalSelectAggregationQuery(), type(TestNode.class, true));
		q.setAggregationType(type);
		q.setPropertyURI(property);
		// With no segments given, the default of segment A set by query stays.
		if(segments.length > 0) q.setSegments(Arrays.asList(segments));
		List<ResultElement> results = run(q).getResults();
		// The value is read from the last result element.
		GraphObject a = results.get(results.size() - 1).getGraphObject();
		return ((IProperty) a.getProperty("value")).rawValue();
	}

	@Test
	public void aggregation() throws Exception {
		// Counts come back as doubles; here they cover the three TestNode objects of A.
		assertEquals(3.0, aggregate(AggregationType.count, null));
		assertEquals(3.0, aggregate(AggregationType.count, NS + "hasAmount"));
		// Sum of amounts: 1.5 + 2.5 + 4.0 = 8.0, so the average is 8.0 / 3, the min 1.5 and the
		// max 4.0.
		assertEquals(8.0, aggregate(AggregationType.sum, NS + "hasAmount"));
		assertEquals(8.0 / 3, aggregate(AggregationType.average, NS + "hasAmount"));
		assertEquals(1.5, aggregate(AggregationType.min, NS + "hasAmount"));
		assertEquals(4.0, aggregate(AggregationType.max, NS + "hasAmount"));
	}

	@Test
	public void countWithoutPropertyOverTwoSegments() throws Exception {
		// b1 in segment B adds one to the three objects in A.
		assertEquals(4.0, aggregate(AggregationType.count, null, segA.getSegment(), segB.getSegment()));
	}

	@Test
	public void refusedQueries() throws Exception {
		// selC is built with its flag false and never added; the service still finds it in the
		// known list but refuses to search it.
		DynamoDBVitalSegment unindexed = TestSupport.segment("urn:selC", "selC", false);
		VitalSelectQuery q = query(new VitalSelectQuery(), box(or, type(TestNode.class, false)));
		q.setSegments(Arrays.asList(segA.getSegment(), unindexed.getSegment()));
		refused(Arrays.asList(segA, unindexed), q, "does not index");

		q.setSegments(Arrays.asList(unindexed.getSegment()));
		// Here selC is missing from the known list, so the failure reports that it was not found.
		refused(Arrays.asList(segA, segB), q, "not found");

		// The REGEXP comparator is refused outright.
		refused(Arrays.asList(segA), query(new VitalSelectQuery(), c("hasName", REGEXP, "a.*")), "not supported");
	}

	/**
	 * Expects a DynamoDBException whose message contains the given text; the message also serves
	 * as the assertion label.
	 */
	static void refused(List<DynamoDBVitalSegment> segments, VitalSelectQuery q, String message) {
		try {
			service.selectQuery(segments, q);
			fail("query accepted");
		} catch(DynamoDBException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
