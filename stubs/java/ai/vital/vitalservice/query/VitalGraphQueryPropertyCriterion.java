/* Stand-in for the graph-object framework's property criterion: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

/**
 * One condition on a property: propertyURI, comparator, value. "URI" is a pseudo property URI for
 * the object URI. A new criterion has comparator EQ; exists() switches it to EXISTS with no value.
 * Equality is identity (criteria are used as map keys).
 */
public class VitalGraphQueryPropertyCriterion implements VitalGraphQueryElement, Cloneable {

	public enum Comparator {
		EQ,
		NE,
		GE,
		GT,
		LE,
		LT,
		CONTAINS,
		NOT_CONTAINS,
		CONTAINS_CASE_INSENSITIVE,
		CONTAINS_CASE_SENSITIVE,
		EQ_CASE_INSENSITIVE,
		EXISTS,
		NOT_EXISTS,
		ONE_OF,
		NONE_OF,
		REGEXP,
		REGEXP_CASE_SENSITIVE
	}

	private String propertyURI;

	private Comparator comparator = Comparator.EQ;

	private Object value;

	private boolean negative = false;

	private boolean expandProperty = false;

	private boolean externalProperty = false;

	private String symbol;

	public VitalGraphQueryPropertyCriterion(String propertyURI) {
		this.propertyURI = propertyURI;
	}

	public VitalGraphQueryPropertyCriterion(String propertyURI, Comparator comparator, Object value) {
		this.propertyURI = propertyURI;
		this.comparator = comparator;
		this.value = value;
	}

	public VitalGraphQueryPropertyCriterion exists() {
		this.comparator = Comparator.EXISTS;
		this.value = null;
		return this;
	}

	/**
	 * A copy with the same fields, of the same class. The value object is shared.
	 */
	public VitalGraphQueryPropertyCriterion copy() {
		try {
			return (VitalGraphQueryPropertyCriterion) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public String getPropertyURI() {
		return propertyURI;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Comparator getComparator() {
		return comparator;
	}

	public void setComparator(Comparator comparator) {
		this.comparator = comparator;
	}

	public boolean isNegative() {
		return negative;
	}

	public void setNegative(boolean negative) {
		this.negative = negative;
	}

	public boolean isExpandProperty() {
		return expandProperty;
	}

	public boolean getExpandProperty() {
		return expandProperty;
	}

	public void setExpandProperty(boolean expandProperty) {
		this.expandProperty = expandProperty;
	}

	public boolean getExternalProperty() {
		return externalProperty;
	}

	public void setExternalProperty(boolean externalProperty) {
		this.externalProperty = externalProperty;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	@Override
	public String toString() {
		return propertyURI + (negative ? " NOT " : " ") + comparator + (value != null ? " " + value : "");
	}

}
