/*
 * Hands out a new DynamoDBBindingElementIterator for each arc and parent, passing along the
 * driver, segment list and QueryStats given at construction. Every iterator therefore records its
 * timings into the same stats object.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.query.graph.Arc;
import ai.vital.vitalsigns.query.graph.BindingEl;
import ai.vital.vitalsigns.query.graph.GraphQueryImplementation;

import java.util.Iterator;
import java.util.List;

public class DynamodDBResultsProvider implements GraphQueryImplementation.ResultsProvider {
	
	final List<DynamoDBVitalSegment> dynamoDBSegments;

	private DynamoDBDriver driver;

	private QueryStats queryStats;
	
	public DynamodDBResultsProvider(DynamoDBDriver driver, List<DynamoDBVitalSegment> dynamoDBSegments, QueryStats queryStats) {
		this.driver = driver;
		this.dynamoDBSegments = dynamoDBSegments;
		this.queryStats = queryStats;
	}
	
	@Override
	public Iterator<BindingEl> getIterator(Arc arc, GraphObject parent) {
		// The iterator runs its first query during construction, so this call already hits the
		// database.
		return new DynamoDBBindingElementIterator(driver, dynamoDBSegments, arc, parent, queryStats);
	}

}
