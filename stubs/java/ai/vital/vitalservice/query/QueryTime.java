/* Stand-in for the graph-object framework's per-call query time entry: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

public class QueryTime {

	private String description;

	private String query;

	private long timeMillis;

	public QueryTime(String description, String query, long timeMillis) {
		this.description = description;
		this.query = query;
		this.timeMillis = timeMillis;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return description + ": " + timeMillis + "ms";
	}

}
