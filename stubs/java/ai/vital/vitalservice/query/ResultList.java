/* Stand-in for the graph-object framework's query result list: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalsigns.model.GraphObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A new list has an OK status and an empty, mutable results list. Iterating it yields the graph
 * object of each result element, in list order.
 */
public class ResultList implements Iterable<GraphObject> {

	private List<ResultElement> results = new ArrayList<ResultElement>();

	private VitalStatus status = VitalStatus.withOK();

	private Integer totalResults;

	private int offset = 0;

	private int limit = 0;

	private QueryStats queryStats;

	public ResultList() {
	}

	public List<ResultElement> getResults() {
		return results;
	}

	public void setResults(List<ResultElement> results) {
		this.results = results;
	}

	public VitalStatus getStatus() {
		return status;
	}

	public Integer getTotalResults() {
		return totalResults;
	}

	public void setTotalResults(Integer totalResults) {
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

	public QueryStats getQueryStats() {
		return queryStats;
	}

	public void setQueryStats(QueryStats queryStats) {
		this.queryStats = queryStats;
	}

	@Override
	public Iterator<GraphObject> iterator() {
		final Iterator<ResultElement> it = results.iterator();
		return new Iterator<GraphObject>() {

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public GraphObject next() {
				return it.next().getGraphObject();
			}

		};
	}

}
