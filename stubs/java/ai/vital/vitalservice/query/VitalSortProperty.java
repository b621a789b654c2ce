/* Stand-in for the graph-object framework's sort property: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

public class VitalSortProperty {

	private String propertyURI;

	private boolean reverse;

	private boolean expandProperty = false;

	public VitalSortProperty(String propertyURI, boolean reverse) {
		this.propertyURI = propertyURI;
		this.reverse = reverse;
	}

	public String getPropertyURI() {
		return propertyURI;
	}

	public boolean isReverse() {
		return reverse;
	}

	public boolean isExpandProperty() {
		return expandProperty;
	}

	public void setExpandProperty(boolean expandProperty) {
		this.expandProperty = expandProperty;
	}

}
