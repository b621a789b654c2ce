/*
 * Runs a select query over one or more DynamoDB segments and returns a ResultList of objects,
 * distinct values or an aggregation result. A single segment is queried directly; with several
 * segments the per-segment URI hits are merged through a bounded priority buffer that keeps the
 * top offset+limit by score, and totals, distinct values and aggregates are combined. The merged
 * URI list is then resolved to objects through QueryUtils, or turned into GraphMatch rows when
 * distinct values are present. The select query's offset and limit are altered during the merge
 * and restored afterwards.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.query.AggregationType;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.ResultElement;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalSelectAggregationQuery;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalsigns.model.AggregationResult;
import ai.vital.vitalsigns.model.GraphMatch;
import ai.vital.vitalsigns.model.VitalApp;
import ai.vital.vitalsigns.uri.URIGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.buffer.PriorityBuffer;

public class SelectQueryImpl {


	public static ResultList selectQuery(DynamoDBDriver datastoreDriver,
			List<DynamoDBVitalSegment> segments, VitalSelectQuery selectQuery, QueryStats queryStats ) {
						
		long s = System.currentTimeMillis();
		
		List<Object> distinctValues = null;
		
		AggregationType aggregationType = null;
		Integer agg_count = null;
		Double agg_sum = null;
		Double agg_min = null;
		Double agg_max = null;
		
		// Aggregation queries start with count and sum at zero so the per-segment values can be
		// added; min and max stay null until a segment reports one.
		if( selectQuery instanceof VitalSelectAggregationQuery ) {
			
			if(selectQuery.isProjectionOnly()) throw new RuntimeException("Cannot use projection only in VitalSelectAggregationQuery");
			
			aggregationType = ((VitalSelectAggregationQuery)selectQuery).getAggregationType();
			
			agg_count = 0;
			agg_sum = 0d;
		}
		
		
		URIResultList urisList = null;
		
		// With one segment the segment query already applies offset, limit and aggregation, so its
		// values are used as returned.
		if(segments.size() == 1) {
			DynamoDBVitalSegment segment = segments.get(0);
			urisList = SelectQueryFunction.selectQuery(datastoreDriver, segment, selectQuery, queryStats);
			
			distinctValues = urisList.getDistinctValues();
			agg_count = urisList.agg_count;
			agg_sum = urisList.agg_sum;
			agg_min = urisList.agg_min;
			agg_max = urisList.agg_max;
			
		} else {
			
			// Projection-only queries across segments return no hits, just the sum of each
			// segment's total.
			if(selectQuery.isProjectionOnly()) {
				
				urisList = new URIResultList();
				urisList.totalResults = 0;
				urisList.results = new ArrayList<URIResultElement> ( 0);
				
				for ( DynamoDBVitalSegment segment : segments ) {
					
					URIResultList segmentUrisList =	SelectQueryFunction.selectQuery(datastoreDriver, segment, selectQuery, queryStats);
					
					//just merge totalresult values
					urisList.totalResults += segmentUrisList.totalResults;
					urisList.offset = selectQuery.getOffset();
					urisList.limit = selectQuery.getLimit();
					
				}
				
			} else {
				
				int offset = selectQuery.getOffset();
				int limit = selectQuery.getLimit();
	
				urisList = new URIResultList();
				urisList.limit = limit;
				urisList.offset = offset;
				
				// Used only to pick the initial capacity of the results list, falling back to
				// 10000 when it is not between 1 and 9999.
				int l = (limit - offset); 
				
				//initiate the results buffer
				urisList.results = new ArrayList<URIResultElement> ( l < 10000 && l > 0 ? l : 10000);
				
				//reset query offset and limit, load all data from sub queries, filter later on (both are
				//restored after the merge)
				selectQuery.setOffset(0);
				// Each segment is queried with offset 0 and limit 0 so that its full hit list can
				// be merged; paging is applied once over the merged set.
				selectQuery.setLimit(0);
							
				int _totalResults = 0;
				
				// The buffer must hold everything up to the end of the requested page; it is kept
				// at least 1 because PriorityBuffer needs a positive capacity.
				int heapSize  = offset + limit;
				
				if(heapSize < 1) heapSize = 1;
				
				// The buffer is ascending by score then URI, so remove() always takes the
				// lowest-ranked hit.
				PriorityBuffer heap = new PriorityBuffer(heapSize, true, uriResultElementComparator);

				//merge results from all segments
				for ( DynamoDBVitalSegment segment : segments ) {
					
					URIResultList segmentUrisList =	SelectQueryFunction.selectQuery(datastoreDriver, segment, selectQuery, queryStats);
					
					List<Object> segmentDistinctValues = segmentUrisList.getDistinctValues();
					if(segmentDistinctValues != null) {
						if(distinctValues != null) {
							for ( Object dv : segmentDistinctValues ) {
								
								// The first segment that reports distinct values supplies the list
								// itself; later segments only append values not already present.
								if(!distinctValues.contains(dv)) {
									distinctValues.add(dv);
								}
								
							}
						} else {
							distinctValues = segmentDistinctValues;
						}
					}
					
					_totalResults += segmentUrisList.totalResults;
					
					if(aggregationType != null) {
						
						agg_count += segmentUrisList.agg_count;
						if(segmentUrisList.agg_sum != null) agg_sum += segmentUrisList.agg_sum;
						
						// Min and max are taken across segments, skipping segments that report
						// none.
						if( segmentUrisList.agg_min != null && (agg_min == null || agg_min > segmentUrisList.agg_min ) ) agg_min = segmentUrisList.agg_min;
						if( segmentUrisList.agg_max != null && (agg_max == null || agg_max < segmentUrisList.agg_max ) ) agg_max = segmentUrisList.agg_max;
						
					} else {
					
						if(segmentUrisList.results != null) {
							
							for ( URIResultElement e : segmentUrisList.results ) {
								// With offset 2 and limit 3 the buffer is capped at 5 hits, so
								// after each add beyond 5 the lowest one is evicted and only the
								// top 5 across all segments survive.
								heap.add(e);
								
								//drop the lowest element, the new one included, once the buffer is over full (no bound without a limit)
								if(limit > 0 && heap.size() > heapSize) {
									heap.remove();
								}
							}
							
						}
						
					}
					
				}
				
				// Restores the caller's paging values on the query object.
				selectQuery.setOffset(offset);
				selectQuery.setLimit(limit);
				
				//now sort distinct values if any for now
				if(distinctValues != null && selectQuery.getDistinctSort() != null) {
					
					// Any sort value other than "asc" sorts descending.
					boolean _asc = "asc".equals(selectQuery.getDistinctSort());
					
					Collections.sort(distinctValues, new SelectQueryFunction.DistinctValuesComparator(_asc));
					
				}
				
				//keep only the first or last distinct value if requested
				if(distinctValues != null ){
					// When both first and last are requested, first wins.
					if(selectQuery.getDistinctFirst() && distinctValues.size() > 1) {
						distinctValues = new ArrayList<Object>( Arrays.asList( distinctValues.get(0) ) );
					} else if(selectQuery.getDistinctLast() && distinctValues.size() > 1) {
						distinctValues = new ArrayList<Object>( Arrays.asList( distinctValues.get( distinctValues.size() - 1 ) ) );
					}
				}
				
				urisList.distinctValues = distinctValues;
				urisList.totalResults = _totalResults;
				urisList.agg_count = agg_count;
				urisList.agg_sum = agg_sum;
				urisList.agg_max = agg_max;
				urisList.agg_min = agg_min;
				
				int hloffset = 0;
				
				// The heap gives the lowest first, so the highest "offset" elements come last and are
				// the ones skipped.
				int keep = heap.size() - offset;
				
				while(heap.size() > 0) {
					
					URIResultElement e = (URIResultElement) heap.remove();
					
					if(hloffset++ < keep)  {
						urisList.results.add(0, e);
					}
					
				}
				
			}
			
		}
		
		// Distinct-value results return here, before aggregation and before query time is
		// recorded.
		if(urisList.distinctValues != null ) {
			//return data as GraphMatch elements
			
			ResultList rl = new ResultList();
			
			rl.setLimit(urisList.limit);
			rl.setOffset(urisList.offset);
			rl.setTotalResults(urisList.totalResults);
			
			double score = 0d;
			
			// Each distinct value becomes a GraphMatch with a generated URI and its position (0,
			// 1, 2, ...) as score.
			for ( Object dv : urisList.distinctValues ) {
				
				GraphMatch gm = (GraphMatch) new GraphMatch().generateURI((VitalApp)null);
				gm.setProperty("value", dv); //atm just use 'value', change it if required in VitalSigns
				
				rl.getResults().add(new ResultElement(gm, score));
				
				score++;
				
			}
			
			return rl;
			
		}
		
		ResultList rl = QueryUtils.convertURIsListToResultList(datastoreDriver, urisList, queryStats);
	
		
		/**
		 * add aggregation result if any
		 */
		
		if(aggregationType != null) {

			Double val = null;

			if(AggregationType.average == aggregationType) {
				
				// An empty set averages to NaN instead of dividing by zero; a sum of 10 over 4
				// items gives 2.5.
				if(agg_count == 0) {
					val = Double.NaN;
				} else {
					val = agg_sum / agg_count;
				}
				
			} else if (AggregationType.count == aggregationType) {
				
				
				val = new Double(agg_count);
				
			} else if (AggregationType.max == aggregationType) {
				
				if(agg_max != null) {
					val = agg_max;
				} else {
					// Max and min fall back to NaN when no segment reported a value.
					val = Double.NaN;
				}
				
			} else if (AggregationType.min == aggregationType) {
				
				if(agg_min != null) {
					val = agg_min;
				} else {
					val = Double.NaN;
				}
				
			} else if (AggregationType.sum == aggregationType) {
				
				val = agg_sum;
				
			} else {
				throw new RuntimeException("Unhandled aggregation type: " + aggregationType);
			}
			
			
			AggregationResult a = new AggregationResult();
			
			a.setURI(URIGenerator.generateURI(null, a.getClass(), true));
			
			a.setProperty("aggregationType", aggregationType.name());
			a.setProperty("value", val);
			
			// The aggregation result is appended after any resolved objects with a fixed score of
			// 1.
			rl.getResults().add(new ResultElement(a, 1d));
			
		}
		
		rl.setQueryStats(queryStats);
		
		if(queryStats != null) {
			queryStats.setQueryTimeMS( System.currentTimeMillis() - s );
		}
			
		return rl;
	}

	static java.util.Comparator<URIResultElement> uriResultElementComparator = new java.util.Comparator<URIResultElement>() {
		
		@Override
		public int compare(URIResultElement o1, URIResultElement o2) {
			
			int c = new Double(o1.score).compareTo(o2.score);
			if(c != 0) return c;
			
			return o1.URI.compareTo(o2.URI);
		}
	};
	
	
	
}
