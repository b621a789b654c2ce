/*
 * Walks one arc of a graph query against DynamoDB and yields BindingEl results one page at a time.
 * For a top arc it runs a select query over all segments, moving the offset forward by PAGE_SIZE
 * on each page. For other arcs it queries an edge index keyed on the parent URI. It then
 * batch-fetches each edge's far endpoint from all segments, optionally filters those endpoints,
 * and pairs each surviving endpoint with its edge. The constructor loads the first page and next()
 * loads the following one as soon as the current page runs out, so hasNext() only compares an
 * index with the page size. Segments are queried in list order by rewriting the one shared
 * request's table, index and start key in place.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreOperations;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.core.VitalSignsToDynamoDBBridge;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.QueryTime;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalGraphCriteriaContainer;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_Edge;
import ai.vital.vitalsigns.model.VITAL_HyperEdge;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;
import ai.vital.vitalsigns.query.graph.Arc;
import ai.vital.vitalsigns.query.graph.BindingEl;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoDBBindingElementIterator implements Iterator<BindingEl>{
	
	/**
	 * Visited in list order; the first entry supplies the table and index of the initial connector
	 * query, so the list must not be empty for non-top arcs.
	 */
	private List<DynamoDBVitalSegment> dynamoDBSegments;

	private Arc arc;
	
	//first page is fetched upon construction
	private QueryRequest connectorQueryRequest = null;

	//filter expression built from connector criteria
	private QueryFilterExpressionBuilder.QueryFilterExpressionResponse connectorFilterExpression = null;
	
	/**
	 * Set only when the arc has endpoint criteria; it is applied in memory to fetched endpoints,
	 * not sent to DynamoDB.
	 */
	private GraphObjectConstraintFilter endpointsFilter = null;
	
	/**
	 * Chooses which objects table and edges index each segment's query targets.
	 */
	private Class<? extends GraphObject> connectorClazz = null;
	
	/**
	 * True for forward arcs; selects the source-keyed rather than destination-keyed edges index.
	 */
	private boolean connectorSourceNotDestination = false;
	
	//index of current segment to be queried for connectors
	private int connectorSegmentIndex = 0;
	
	//this is set for root arcs only
	private VitalSelectQuery rootQuery;
	
	//current page of results
	List<BindingEl> resultsPage = null;
	/**
	 * Position of the next element to hand out in resultsPage; nextPage resets it to 0.
	 */
	int resultsIndex = 0;
	
	private GraphObject parent;
	
	private final static Logger log = LoggerFactory.getLogger(DynamoDBBindingElementIterator.class);

	private DynamoDBDriver driver;
	
	/**
	 * Serves both as the DynamoDB request limit and as the select query's limit and offset step;
	 * it is static, so all instances share it.
	 */
	static int PAGE_SIZE = 100;
	
	/**
	 * May be null, in which case no timings are recorded.
	 */
	private QueryStats queryStats;
	
	public DynamoDBBindingElementIterator(DynamoDBDriver driver, List<DynamoDBVitalSegment> dynamoDBSegments, Arc arc, GraphObject parent, QueryStats queryStats) {
		
		this.queryStats = queryStats;
		this.driver = driver;
		this.arc = arc;
		this.dynamoDBSegments = dynamoDBSegments;
		this.parent = parent;
		
		if(!arc.isTopArc()) {
			
			// DynamoDB applies a filter expression after reading the items, and the limit counts
			// items read, so a filtered page can come back empty while still carrying a last
			// evaluated key.
			if(arc.connectorContainer.connectorCriteria > 0) {
				
				connectorFilterExpression = new QueryFilterExpressionBuilder(arc.connectorContainer.container).toFilterExpression();
			}
			
			if(arc.endpointContainer.endpointCriteria > 0) {
				
				endpointsFilter = new GraphObjectConstraintFilter(driver, arc.endpointContainer.container);
			}
			
			connectorClazz = arc.isHyperArc() ? VITAL_HyperEdge.class : VITAL_Edge.class;
		
			connectorSourceNotDestination = arc.isForwardNotReverse();
			
			// Forward arcs find connectors whose source equals the parent URI; reverse arcs find
			// those whose destination does.
			String keyConditionAttributeName = null;

			if(arc.isHyperArc()) {

				connectorClazz = VITAL_HyperEdge.class;
				
				//forward / reverse
				if(arc.isForwardNotReverse()) {
					
					keyConditionAttributeName = VitalCoreOntology.hasHyperEdgeSource.getURI();
					
				} else {
					
					keyConditionAttributeName = VitalCoreOntology.hasHyperEdgeDestination.getURI();
					
				}
				
			} else {
				
				
				if(arc.isForwardNotReverse()) {
					
					keyConditionAttributeName = VitalCoreOntology.hasEdgeSource.getURI();
					
				} else {
					
					keyConditionAttributeName = VitalCoreOntology.hasEdgeDestination.getURI();
				}
				
			}
			
			// The request starts on the first segment; eventually consistent reads, at most
			// PAGE_SIZE items read per call.
			connectorQueryRequest = new QueryRequest()
			.withConsistentRead(false)
			.withLimit(PAGE_SIZE)
			.withTableName(CoreUtils.getObjectsTable(driver, dynamoDBSegments.get(0), connectorClazz))
			.withIndexName(CoreUtils.getEdgesIndex(driver, dynamoDBSegments.get(0), connectorClazz, connectorSourceNotDestination));
			
			if(connectorFilterExpression != null) {
				
				connectorQueryRequest
				.withFilterExpression(connectorFilterExpression.expression)
				.withExpressionAttributeNames( connectorFilterExpression.expressionAttributeNames )
				.withExpressionAttributeValues( connectorFilterExpression.expressionAttributeValues);
			}
			
			// The key condition stays fixed while the table and index change from segment to
			// segment.
			connectorQueryRequest.addKeyConditionsEntry(keyConditionAttributeName, new Condition().withComparisonOperator(ComparisonOperator.EQ).withAttributeValueList( new AttributeValue().withS(parent.getURI()) ));
			
		} else {
			
			//just a select query
			
			rootQuery = VitalSelectQuery.createInstance();
			// nextRootPage moves the offset forward by PAGE_SIZE after each query.
			rootQuery.setOffset(0);
			rootQuery.setLimit(PAGE_SIZE);
			
			VitalGraphCriteriaContainer criteriaContainer = rootQuery.getCriteriaContainer();
			
			if(arc.endpointContainer.endpointCriteria > 0) {
				criteriaContainer.add(arc.endpointContainer.container);
			}
		
			//no criteria - match any object with a URI
			if(criteriaContainer.size() == 0){
				criteriaContainer.add( new VitalGraphQueryPropertyCriterion("URI").exists() );
			}
		}
		
		// The first page is loaded eagerly so hasNext is correct right after construction; a
		// failing first query throws from the constructor.
		nextPage();
		
	}
	
	
	/**
	 * Replaces the current page with a fresh one; if that page comes back empty, the iterator is
	 * exhausted.
	 */
	private void nextPage() {

		resultsIndex = 0;
		resultsPage = new ArrayList<BindingEl>();
		
		// The request is null only for top arcs.
		if(connectorQueryRequest != null) {
			nextConnectorsPage();
		} else {
			nextRootPage();
		}
		
	}
	
	/**
	 * A short page does not end iteration; only an empty result does. With 250 roots, offsets 0,
	 * 100 and 200 return 100, 100 and 50 objects, then offset 300 returns none.
	 */
	private void nextRootPage() {
		long start = System.currentTimeMillis();
		ResultList rl = SelectQueryImpl.selectQuery(driver, dynamoDBSegments, rootQuery, queryStats);
		
		if(log.isInfoEnabled()) {
			log.info("next root page query offset: {}, time: {}", rootQuery.getOffset(), System.currentTimeMillis() - start);
		}
		// The offset advances before the status check, but a failed status throws anyway.
		rootQuery.setOffset(rootQuery.getOffset() + PAGE_SIZE);
		
		if(rl.getStatus().getStatus() != VitalStatus.Status.ok) {
			throw new RuntimeException("Error when querying for root endpoints: " + rl.getStatus());
		}
		
		if(rl.getResults().size() < 1) return;
		
		// Root bindings carry no connector, hence the null.
		for(GraphObject root : rl) {
			resultsPage.add(new BindingEl(arc, root, null));
		}
		
	}

	/**
	 * Counts connector queries for log messages only.
	 */
	int qc = 0;
	
	/**
	 * Loops until the page holds at least one binding or every segment is exhausted;
	 * connectorSegmentIndex of -1 marks exhaustion, after which calls return at once and leave the
	 * page empty.
	 */
	private void nextConnectorsPage() {
		
		while(connectorSegmentIndex >= 0) {
			
			long start = System.currentTimeMillis();

			AmazonDynamoDBClient client = driver.getClient();
			
			if(log.isInfoEnabled()) {
				log.info("Connectors parentURI: {}, query #{}: {}", parent.getURI(), qc++, connectorQueryRequest);
			}
			
			QueryResult queryResult = client.query(connectorQueryRequest);
			
			if(queryStats != null) {
				long time = queryStats.addDatabaseTimeFrom(start);
				if(queryStats.getQueriesTimes() != null) {
					queryStats.getQueriesTimes().add(new QueryTime("connector query",  connectorQueryRequest.toString(), time));
				}
			}

			log.info("next connectors page query time: {}ms, results count: {}, scanned: {}", System.currentTimeMillis() - start, queryResult.getCount(), queryResult.getScannedCount());
			
			Map<String, AttributeValue> lastEvaluatedKey = queryResult.getLastEvaluatedKey();
			
			List<GraphObject> connectors = new ArrayList<GraphObject>();
			
			// Items are decoded with the segment they were read from.
			DynamoDBVitalSegment currentSegment = dynamoDBSegments.get(connectorSegmentIndex);
			
			for(Map<String, AttributeValue> ddr : queryResult.getItems()) {
				
				GraphObject object = VitalSignsToDynamoDBBridge.dynDBToGraphObject(driver, currentSegment, ddr);
				
				connectors.add(object);
				
			}

			// Set before branching: it is null when a segment is finished, so the same request
			// reused on the next segment starts from its beginning.
			connectorQueryRequest.setExclusiveStartKey(lastEvaluatedKey);
			
			// No items but a continuation key means the filter dropped everything read so far, so
			// the same segment is queried again.
			if(connectors.size() == 0) {
				if(lastEvaluatedKey != null) {
					//we need to go to the next page of query on the same segment
					continue;
				} else {
					
					//go to next segment if any
					if(connectorSegmentIndex < dynamoDBSegments.size() - 1) {
						
						connectorSegmentIndex++;
						
						DynamoDBVitalSegment newSegment = dynamoDBSegments.get(connectorSegmentIndex);
						
						connectorQueryRequest
						.withTableName(CoreUtils.getObjectsTable(driver, newSegment, connectorClazz))
						.withIndexName(CoreUtils.getEdgesIndex(driver, newSegment, connectorClazz, connectorSourceNotDestination));
						
						//start again the fetching process
						continue;
					}
					
					// No segments are left, so the next call to this method returns at once.
					connectorSegmentIndex = -1;
					
					break;
					
				}
			} else {
				
				//if it's the last page on that segment move it to the next one
				if(lastEvaluatedKey == null) {
					
					// On a segment's last page the request is moved to the next segment first,
					// while this page's connectors are still processed below.
					if(connectorSegmentIndex < dynamoDBSegments.size() - 1) {
						
						connectorSegmentIndex++;
						
						DynamoDBVitalSegment newSegment = dynamoDBSegments.get(connectorSegmentIndex);
						
						connectorQueryRequest
						.withTableName(CoreUtils.getObjectsTable(driver, newSegment, connectorClazz))
						.withIndexName(CoreUtils.getEdgesIndex(driver, newSegment, connectorClazz, connectorSourceNotDestination));
						
					} else {
						connectorSegmentIndex = -1;
					}
					
				}
				
				//get endpoints
				Map<String, GraphObject> endpointsMap = new HashMap<String, GraphObject>();
				
				// Keys deduplicate endpoints: edges pointing to A, A and B produce two lookups,
				// not three.
				for(GraphObject go : connectors) {
					endpointsMap.put(getConnectorEndpointURI(go), null);
				}
				
				// Cannot be empty because connectors is non-empty and getConnectorEndpointURI
				// throws rather than returning null.
				if(endpointsMap.size() == 0) {
					throw new RuntimeException("endpoints set must not be empty at this point");
				}
				
				long t1 = System.currentTimeMillis();
				
				// Endpoints are looked up across all segments, not only the segment the edges came
				// from.
				List<GraphObject> rawEndpoints = CoreOperations.getBatchObjectsFromSegments(driver, dynamoDBSegments, endpointsMap.keySet(), null, false, queryStats);
				log.info("next connectors endpoints batch get time: {}ms, size: {}", System.currentTimeMillis() - t1, rawEndpoints.size());
				
				if(endpointsFilter != null && rawEndpoints.size() > 0) {
					
					List<GraphObject> filteredEndpoints = new ArrayList<GraphObject>(rawEndpoints.size());
					
					for(GraphObject re : rawEndpoints) {
						if(endpointsFilter.accept(re)) {
							filteredEndpoints.add(re);
						}
					}
					
					log.info("Endpoints filter enabled input {} -> output {}", rawEndpoints.size(), filteredEndpoints.size());
					
					rawEndpoints = filteredEndpoints;
					
				}

				// URIs that were not found or were rejected by the filter keep a null value, so
				// their edges are dropped below.
				for(GraphObject fetched : rawEndpoints) {
					endpointsMap.put(fetched.getURI(), fetched);
				}
				
				// Bindings keep the edge order, and an endpoint shared by two edges yields two
				// bindings.
				for(GraphObject connector : connectors) {
					
					GraphObject endpoint = endpointsMap.get(getConnectorEndpointURI(connector));
					
					if(endpoint != null) {
						resultsPage.add(new BindingEl(arc, endpoint, connector));
					}
					
					
				}
				
				//we got the results here
				if(resultsPage.size() > 0) {
					// If every endpoint was missing or filtered out, the loop goes on to the next
					// page or segment, or stops once the index is -1.
					break;
				}
				
			}
			
		}
		
	}


	/**
	 * Returns the far end of the connector: the destination for forward arcs, the source for
	 * reverse arcs.
	 */
	private String getConnectorEndpointURI(GraphObject connector) {
		
		String uri = null;
		
		if(connector instanceof VITAL_Edge) {
			VITAL_Edge c = (VITAL_Edge) connector;
			if(arc.isForwardNotReverse()) {
				uri = c.getDestinationURI();
			} else {
				uri = c.getSourceURI();
			}
		} else if(connector instanceof VITAL_HyperEdge) {
		
			VITAL_HyperEdge c = (VITAL_HyperEdge) connector;
			if(arc.isForwardNotReverse()) {
				uri = c.getDestinationURI();
			} else {
				uri = c.getSourceURI();
			}
		} else {
			throw new RuntimeException("Unexpected graph object result in connectors query: " + connector.getClass().getCanonicalName());
		}
		
		if(uri == null) {
			throw new RuntimeException("No endpoint URI found in : " + connector);
		}
		return uri;
	}
	
	@Override
	public boolean hasNext() {
		// Issues no query; it relies on next() having already loaded the following page.
		return resultsIndex < resultsPage.size();
	}

	@Override
	public BindingEl next() {
		
		if(!hasNext()) {
			throw new NoSuchElementException("No more results!");
		}
		
		BindingEl next = resultsPage.get(resultsIndex);
		
		resultsIndex++;
		
		//fetch the next page
		if(resultsIndex >= resultsPage.size()) {
			nextPage();
		}
		
		return next;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException(DynamoDBBindingElementIterator.class.getSimpleName() + " does not support removals");
	}
	

}
