/*
 * Pairs a segment with its provisioning config and reads both for the driver: the URI and segment
 * ID come from the segment, the indexed flags from the config.
 */
package ai.vital.service.dynamodb.model;

import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.properties.Property_hasSegmentID;
import ai.vital.vitalsigns.model.property.IProperty;

/*
 * A segment with its provisioning config: which base types get a table, which are indexed, and the
 * capacities of each table.
 */
public class DynamoDBVitalSegment {

	private VitalSegment segment;
	
	private DynamoDBVitalProvisioning provisioningConfig;

	public DynamoDBVitalSegment(VitalSegment segment, DynamoDBVitalProvisioning provisioningConfig) {
		this.segment = segment;
		this.provisioningConfig = provisioningConfig;
	}

	public VitalSegment getSegment() {
		return segment;
	}

	public DynamoDBVitalProvisioning getProvisioningConfig() {
		return provisioningConfig;
	}

	public String getURI() {
		return segment.getURI();
	}

	/**
	 * Raw hasSegmentID value, such as people in the example.
	 */
	public String getID() {
		return segment.getRaw(Property_hasSegmentID.class);
	}

	/**
	 * Checks node_indexed, edge_indexed, hyperNode_indexed and hyperEdge_indexed in that order and
	 * returns true at the first raw Boolean.TRUE; false or non-Boolean values count as not
	 * indexed. With the test text (Node false, Edge true) it returns at the edge.
	 */
	public boolean isAtLeastOneIndexed() {
		for(String type : new String[]{"node", "edge", "hyperNode", "hyperEdge"}) {
			Object indexed = ((IProperty) provisioningConfig.getProperty(type + "_indexed")).rawValue();
			if(Boolean.TRUE.equals(indexed)) return true;
		}
		return false;
	}
	
}
