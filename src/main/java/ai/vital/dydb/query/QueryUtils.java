/*
 * Resolves a list of URI search hits into full graph objects while keeping the hits' order and
 * scores. URIs are grouped by segment so each segment is fetched in one batch call, the fetched
 * objects are indexed by URI, and the hit list is then walked again to build the ResultList.
 * Paging values are copied over unchanged.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreOperations;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.ResultElement;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalsigns.model.GraphObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class QueryUtils {

	/**
	 * Hits whose URI was not returned by the batch fetch are dropped, so the list can hold fewer
	 * elements than the URI list while totalResults is kept.
	 */
	public static ResultList convertURIsListToResultList(DynamoDBDriver dydb, URIResultList urisList, QueryStats queryStats) {

		Map<DynamoDBVitalSegment, Set<String>> uris = new HashMap<DynamoDBVitalSegment, Set<String>>();
		
		Map<String, GraphObject> objects = new HashMap<String, GraphObject>();
		
		// Grouping by segment into sets also collapses repeated URIs within a segment into a
		// single fetch.
		for ( URIResultElement e : urisList.getResults() ) {
			Set<String> set = uris.get(e.segment);
			if(set == null) {
				set = new HashSet<String>();
				uris.put(e.segment, set);
			}
			
			set.add(e.URI);
		}
		
		for(Entry<DynamoDBVitalSegment, Set<String>> e : uris.entrySet()) {
			
			// One batch request per distinct segment; objects from all segments share one
			// URI-keyed map, so a URI found in two segments keeps whichever object is stored last.
			List<GraphObject> resolved = CoreOperations.getBatchObjects(dydb, e.getKey(), e.getValue(), null, true, queryStats);
			
			for ( GraphObject go : resolved ) {
				objects.put(go.getURI(), go);
			}
			
		}
		
		ResultList rl = new ResultList();
		rl.setLimit(urisList.getLimit());
		rl.setOffset(urisList.getOffset());
		rl.setTotalResults(urisList.getTotalResults());
		
		rl.setResults(new ArrayList<ResultElement>(urisList.getResults().size()));
		
		// Iterating the original hit list rather than the map keeps the search order and each
		// hit's score.
		for (URIResultElement e : urisList.getResults()) {
			
			GraphObject go = objects.get(e.URI);
			if(go == null) continue;
			
			rl.getResults().add(new ResultElement(go, e.score));
			
		}
		
		return rl;
		
	}
	
	/**
	 * Orders hits by ascending score, breaking ties by URI so that equal scores still give a
	 * stable, total order.
	 */
	static java.util.Comparator<URIResultElement> uriResultElementComparator = new java.util.Comparator<URIResultElement>() {
		
		@Override
		public int compare(URIResultElement o1, URIResultElement o2) {
			
			int c = new Double(o1.score).compareTo(o2.score);
			if(c != 0) return c;
			
			return o1.URI.compareTo(o2.URI);
		}
	};
	
}
