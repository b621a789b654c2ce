/*
 * Holds one page of URI results from a query, together with the offset and limit it was cut from,
 * the total match count, and optional distinct and aggregate values; the fields are public and
 * also reachable through setters.
 */
package ai.vital.dydb.query;

import java.util.ArrayList;
import java.util.List;

/*
 * A page of URI results with the total, the distinct values and the aggregation values of a query.
 */
public class URIResultList {

	/**
	 * Counts all matches, not only those in results; 0 until set.
	 */
	public int totalResults = 0;
	
	public List<URIResultElement> results = new ArrayList<URIResultElement>();
	
	public int offset = 0;
	
	public int limit = 0;
	
	/**
	 * Null until a distinct query sets it.
	 */
	public List<Object> distinctValues;
	
	/**
	 * The aggregates are boxed so that null means unset, unlike totalResults, which starts at 0.
	 */
	public Integer agg_count;
	
	public Integer agg_count_distinct;
	
	public Double agg_sum;
	
	public Double agg_min;
	
	public Double agg_max;

	public List<Object> getDistinctValues() {
		return distinctValues;
	}

	public void setDistinctValues(List<Object> distinctValues) {
		this.distinctValues = distinctValues;
	}

	public List<URIResultElement> getResults() {
		return results;
	}

	public void setResults(List<URIResultElement> results) {
		this.results = results;
	}

	public int getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setAgg_count(Integer agg_count) {
		this.agg_count = agg_count;
	}

	public void setAgg_count_distinct(Integer agg_count_distinct) {
		this.agg_count_distinct = agg_count_distinct;
	}

	public void setAgg_sum(Double agg_sum) {
		this.agg_sum = agg_sum;
	}

	public void setAgg_min(Double agg_min) {
		this.agg_min = agg_min;
	}

	public void setAgg_max(Double agg_max) {
		this.agg_max = agg_max;
	}
	
}
