/* Stand-in for the graph-object framework's query statistics: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

import java.util.List;

/**
 * Time totals per category, in milliseconds. Each add...TimeFrom(start) takes a
 * System.currentTimeMillis() value from before the call, adds the elapsed time to its category and
 * returns it. queriesTimes is null unless detailed statistics are collected.
 */
public class QueryStats {

	private long objectsResolvingTimeMS = 0;

	private long probingTimeMS = 0;

	private long databaseTimeMS = 0;

	private long attrDataGetTimeMS = 0;

	private long objectsBatchGetTimeMS = 0;

	private long queryTimeMS = 0;

	private List<QueryTime> queriesTimes;

	public QueryStats() {
	}

	public long addObjectsResolvingTimeFrom(long start) {
		long t = System.currentTimeMillis() - start;
		objectsResolvingTimeMS += t;
		return t;
	}

	public long addProbingTimeFrom(long start) {
		long t = System.currentTimeMillis() - start;
		probingTimeMS += t;
		return t;
	}

	public long addDatabaseTimeFrom(long start) {
		long t = System.currentTimeMillis() - start;
		databaseTimeMS += t;
		return t;
	}

	public long addAttrDataGetTimeFrom(long start) {
		long t = System.currentTimeMillis() - start;
		attrDataGetTimeMS += t;
		return t;
	}

	public long addObjectsBatchGetTimeFrom(long start) {
		long t = System.currentTimeMillis() - start;
		objectsBatchGetTimeMS += t;
		return t;
	}

	public long getDatabaseTimeMS() {
		return databaseTimeMS;
	}

	public long getQueryTimeMS() {
		return queryTimeMS;
	}

	public void setQueryTimeMS(long queryTimeMS) {
		this.queryTimeMS = queryTimeMS;
	}

	public List<QueryTime> getQueriesTimes() {
		return queriesTimes;
	}

	public void setQueriesTimes(List<QueryTime> queriesTimes) {
		this.queriesTimes = queriesTimes;
	}

}
