/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

/**
 * A point. Its text form is "geo:<latitude>,<longitude>", which fromRDFString reads back exactly.
 * rawValue() is the property itself, so criteria compare whole points (equals).
 */
public class GeoLocationProperty implements IProperty {

	private static final String PREFIX = "geo:";

	private final double latitude;

	private final double longitude;

	public GeoLocationProperty(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String toRDFValue() {
		return PREFIX + latitude + "," + longitude;
	}

	public static GeoLocationProperty fromRDFString(String s) {
		int comma = s.indexOf(',');
		if(!s.startsWith(PREFIX) || comma < 0) throw new IllegalArgumentException("Not a geolocation string: " + s);
		return new GeoLocationProperty(Double.parseDouble(s.substring(PREFIX.length(), comma)), Double.parseDouble(s.substring(comma + 1)));
	}

	@Override
	public IProperty unwrapped() {
		return this;
	}

	@Override
	public Object rawValue() {
		return this;
	}

	/**
	 * Equal when the text forms are, as the text form reads back exactly.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof GeoLocationProperty && toRDFValue().equals(((GeoLocationProperty) o).toRDFValue());
	}

	@Override
	public int hashCode() {
		return toRDFValue().hashCode();
	}

	@Override
	public String toString() {
		return toRDFValue();
	}

}
