/* Stand-in for the graph-object framework's select query: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

import ai.vital.vitalsigns.model.VitalSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * A new query has an empty AND criteria container, offset 0 and limit 0; a limit of 0 or less
 * means no limit. propertyURI names the distinct property (and the aggregated property in
 * VitalSelectAggregationQuery). distinctSort is "asc", "desc" or null for unsorted.
 */
public class VitalSelectQuery extends VitalQuery implements Cloneable {

	private VitalGraphCriteriaContainer criteriaContainer = new VitalGraphCriteriaContainer(QueryContainerType.and);

	private int offset = 0;

	private int limit = 0;

	private boolean projectionOnly = false;

	private boolean distinct = false;

	private String propertyURI;

	private boolean distinctExpandProperty = false;

	private String distinctSort;

	private boolean distinctFirst = false;

	private boolean distinctLast = false;

	private List<VitalSortProperty> sortProperties;

	public VitalSelectQuery() {
	}

	public static VitalSelectQuery createInstance() {
		return new VitalSelectQuery();
	}

	/**
	 * The copy has its own criteria container and criteria (nested containers included), and its
	 * own segments and sort properties lists, so it can be rewritten without touching this query.
	 */
	@Override
	public VitalSelectQuery clone() throws CloneNotSupportedException {
		VitalSelectQuery c = (VitalSelectQuery) super.clone();
		if(criteriaContainer != null) {
			c.criteriaContainer = criteriaContainer.deepCopy();
		}
		if(sortProperties != null) {
			c.sortProperties = new ArrayList<VitalSortProperty>(sortProperties);
		}
		if(getSegments() != null) {
			c.setSegments(new ArrayList<VitalSegment>(getSegments()));
		}
		return c;
	}

	public VitalGraphCriteriaContainer getCriteriaContainer() {
		return criteriaContainer;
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

	public boolean isProjectionOnly() {
		return projectionOnly;
	}

	public void setProjectionOnly(boolean projectionOnly) {
		this.projectionOnly = projectionOnly;
	}

	public boolean getDistinct() {
		return distinct;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public String getPropertyURI() {
		return propertyURI;
	}

	public void setPropertyURI(String propertyURI) {
		this.propertyURI = propertyURI;
	}

	public boolean isDistinctExpandProperty() {
		return distinctExpandProperty;
	}

	public void setDistinctExpandProperty(boolean distinctExpandProperty) {
		this.distinctExpandProperty = distinctExpandProperty;
	}

	public String getDistinctSort() {
		return distinctSort;
	}

	public void setDistinctSort(String distinctSort) {
		this.distinctSort = distinctSort;
	}

	public boolean getDistinctFirst() {
		return distinctFirst;
	}

	public void setDistinctFirst(boolean distinctFirst) {
		this.distinctFirst = distinctFirst;
	}

	public boolean getDistinctLast() {
		return distinctLast;
	}

	public void setDistinctLast(boolean distinctLast) {
		this.distinctLast = distinctLast;
	}

	public List<VitalSortProperty> getSortProperties() {
		return sortProperties;
	}

	public void setSortProperties(List<VitalSortProperty> sortProperties) {
		this.sortProperties = sortProperties;
	}

}
