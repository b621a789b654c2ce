/* Stand-in for the graph-object framework's aggregation select query: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

/**
 * The aggregated property is the inherited propertyURI; it may be null for count.
 */
public class VitalSelectAggregationQuery extends VitalSelectQuery {

	private AggregationType aggregationType;

	public VitalSelectAggregationQuery() {
	}

	public AggregationType getAggregationType() {
		return aggregationType;
	}

	public void setAggregationType(AggregationType aggregationType) {
		this.aggregationType = aggregationType;
	}

}
