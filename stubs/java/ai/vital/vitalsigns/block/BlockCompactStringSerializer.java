/* Stand-in for the graph-object framework's block text serializer: written from this project's callers, called members only. */
package ai.vital.vitalsigns.block;

import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.datatype.Truth;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.property.BooleanProperty;
import ai.vital.vitalsigns.model.property.DateProperty;
import ai.vital.vitalsigns.model.property.DoubleProperty;
import ai.vital.vitalsigns.model.property.FloatProperty;
import ai.vital.vitalsigns.model.property.GeoLocationProperty;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.IntegerProperty;
import ai.vital.vitalsigns.model.property.LongProperty;
import ai.vital.vitalsigns.model.property.MultiValueProperty;
import ai.vital.vitalsigns.model.property.OtherProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.model.property.TruthProperty;
import ai.vital.vitalsigns.model.property.URIProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stand-in's own line format, tab-separated fields, every field escaped (\\ \t \n \r, and
 * \\uXXXX for other control and all non-ASCII characters), so the text is pure ASCII:
 *   BLOCK
 *   OBJECT	<class URI>	<object URI>
 *   P	<property URI>	<type>	<value>                       (single value)
 *   M	<property URI>	<type>	<value>	<type>	<value> ...   (multi-valued, in order)
 *   END
 * Types: string boolean date (epoch ms) double float integer long geo (geo:lat,lon) other
 * (its literal string) truth (constant name) uri. Blank lines are skipped.
 */
public class BlockCompactStringSerializer {

	private final Writer writer;

	public BlockCompactStringSerializer(Writer writer) {
		this.writer = writer;
	}

	public void startBlock() throws IOException {
		writer.write("BLOCK\n");
	}

	public void endBlock() throws IOException {
		writer.write("END\n");
	}

	public void writeGraphObject(GraphObject g) throws IOException {
		String classURI = VitalSigns.get().getClassesRegistry().getClassURI(g.getClass());
		if(classURI == null) throw new IOException("Class not registered: " + g.getClass().getName());
		StringBuilder sb = new StringBuilder("OBJECT\t").append(escape(classURI)).append('\t').append(escape(g.getURI())).append('\n');
		for(Map.Entry<String, IProperty> e : g.getPropertiesMap().entrySet()) {
			if(e.getKey().equals(VitalCoreOntology.URIProp.getURI())) continue;
			IProperty p = e.getValue().unwrapped();
			List<IProperty> values = new ArrayList<IProperty>();
			if(p instanceof MultiValueProperty) {
				values.addAll((MultiValueProperty) p);
			} else {
				values.add(p);
			}
			sb.append(p instanceof MultiValueProperty ? "M" : "P").append('\t').append(escape(e.getKey()));
			for(IProperty v : values) {
				sb.append('\t').append(typeOf(v.unwrapped())).append('\t').append(escape(encode(v.unwrapped())));
			}
			sb.append('\n');
		}
		writer.write(sb.toString());
	}

	/**
	 * The flag is not used by the stand-in (the project passes false).
	 */
	public static BlockIterator getBlocksIterator(BufferedReader reader, boolean flag) {
		return new BlockIterator(reader);
	}

	public static class VitalBlock {

		private final List<GraphObject> objects = new ArrayList<GraphObject>();

		public List<GraphObject> toList() {
			return objects;
		}

	}

	/**
	 * Reads one block ahead, lazily.
	 */
	public static class BlockIterator {

		private final BufferedReader reader;

		private VitalBlock nextBlock;

		private int lineNo = 0;

		BlockIterator(BufferedReader reader) {
			this.reader = reader;
		}

		public boolean hasNext() throws IOException {
			if(nextBlock == null) nextBlock = readBlock();
			return nextBlock != null;
		}

		public VitalBlock next() throws IOException {
			if(!hasNext()) throw new java.util.NoSuchElementException();
			VitalBlock b = nextBlock;
			nextBlock = null;
			return b;
		}

		private VitalBlock readBlock() throws IOException {
			VitalBlock block = null;
			GraphObject current = null;
			Set<String> seen = null;
			String line;
			while((line = reader.readLine()) != null) {
				lineNo++;
				if(line.isEmpty()) continue;
				String[] f = line.split("\t", -1);
				try {
					if(block == null) {
						if(!f[0].equals("BLOCK")) throw new IOException("Expected BLOCK");
						block = new VitalBlock();
					} else if(f[0].equals("END")) {
						finish(current, seen);
						return block;
					} else if(f[0].equals("OBJECT") && f.length == 3) {
						finish(current, seen);
						Class<? extends GraphObject> c = VitalSigns.get().getClassesRegistry().getGraphObjectClass(unescape(f[1]));
						if(c == null) throw new IOException("Class not registered: " + unescape(f[1]));
						current = c.getDeclaredConstructor().newInstance();
						current.setURI(unescape(f[2]));
						seen = new HashSet<String>();
						seen.add(VitalCoreOntology.URIProp.getURI());
						block.objects.add(current);
					} else if((f[0].equals("P") && f.length == 4 || f[0].equals("M") && f.length % 2 == 0) && current != null) {
						String uri = unescape(f[1]);
						IProperty value;
						if(f[0].equals("P")) {
							value = decode(f[2], unescape(f[3]));
						} else {
							MultiValueProperty mv = new MultiValueProperty();
							for(int i = 2; i < f.length; i += 2) {
								mv.add(decode(f[i], unescape(f[i + 1])));
							}
							value = mv;
						}
						current.setProperty(uri, value);
						seen.add(uri);
					} else {
						throw new IOException("Unexpected line");
					}
				} catch(IOException e) {
					throw new IOException("Line " + lineNo + ": " + e.getMessage(), e);
				} catch(Exception e) {
					throw new IOException("Line " + lineNo + ": " + e, e);
				}
			}
			if(block != null) throw new IOException("Line " + lineNo + ": block not ended");
			return null;
		}

		/**
		 * Drops the class defaults (vitaltype, types) the text did not carry.
		 */
		private static void finish(GraphObject g, Set<String> seen) {
			if(g == null) return;
			for(String k : new ArrayList<String>(g.getPropertiesMap().keySet())) {
				if(!seen.contains(k)) g.setProperty(k, null);
			}
		}

	}

	private static String typeOf(IProperty p) throws IOException {
		Class<?> c = p.getClass();
		if(c == StringProperty.class) return "string";
		if(c == BooleanProperty.class) return "boolean";
		if(c == DateProperty.class) return "date";
		if(c == DoubleProperty.class) return "double";
		if(c == FloatProperty.class) return "float";
		if(c == IntegerProperty.class) return "integer";
		if(c == LongProperty.class) return "long";
		if(c == GeoLocationProperty.class) return "geo";
		if(c == OtherProperty.class) return "other";
		if(c == TruthProperty.class) return "truth";
		if(c == URIProperty.class) return "uri";
		throw new IOException("Unhandled property type: " + c.getName());
	}

	private static String encode(IProperty p) {
		if(p instanceof DateProperty) return String.valueOf(((DateProperty) p).getTime());
		if(p instanceof GeoLocationProperty) return ((GeoLocationProperty) p).toRDFValue();
		if(p instanceof OtherProperty) return ((OtherProperty) p).toRDFString();
		if(p instanceof TruthProperty) return ((TruthProperty) p).getTruth().name();
		return String.valueOf(p.rawValue());
	}

	private static IProperty decode(String type, String s) throws IOException {
		switch(type) {
		case "string": return new StringProperty(s);
		case "boolean": return new BooleanProperty(Boolean.parseBoolean(s));
		case "date": return new DateProperty(new Date(Long.parseLong(s)));
		case "double": return new DoubleProperty(Double.parseDouble(s));
		case "float": return new FloatProperty(Float.parseFloat(s));
		case "integer": return new IntegerProperty(Integer.parseInt(s));
		case "long": return new LongProperty(Long.parseLong(s));
		case "geo": return GeoLocationProperty.fromRDFString(s);
		case "other": return OtherProperty.fromRDFString(s);
		case "truth": return new TruthProperty(Truth.fromString(s));
		case "uri": return new URIProperty(s);
		default: throw new IOException("Unknown value type: " + type);
		}
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c == '\\') sb.append("\\\\");
			else if(c == '\t') sb.append("\\t");
			else if(c == '\n') sb.append("\\n");
			else if(c == '\r') sb.append("\\r");
			else if(c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}

	private static String unescape(String s) throws IOException {
		StringBuilder sb = new StringBuilder(s.length());
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if(c != '\\') {
				sb.append(c);
				continue;
			}
			if(++i >= s.length()) throw new IOException("Dangling escape");
			c = s.charAt(i);
			if(c == '\\') sb.append('\\');
			else if(c == 't') sb.append('\t');
			else if(c == 'n') sb.append('\n');
			else if(c == 'r') sb.append('\r');
			else if(c == 'u' && i + 4 < s.length()) {
				sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
				i += 4;
			}
			else throw new IOException("Bad escape: \\" + c);
		}
		return sb.toString();
	}

}
