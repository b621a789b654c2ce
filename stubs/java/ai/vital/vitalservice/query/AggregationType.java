/* Stand-in for the graph-object framework's aggregation types: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

public enum AggregationType {
	average,
	count,
	max,
	min,
	sum
}
