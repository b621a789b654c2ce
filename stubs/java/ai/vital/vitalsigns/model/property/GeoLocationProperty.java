/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

/**
 * A point. Its text form is "geo:<latitude>,<longitude>", which fromRDFString reads back exactly.
 */
public class GeoLocationProperty extends TextFormProperty {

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
	public String toString() {
		return toRDFValue();
	}

}
