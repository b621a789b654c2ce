/*
 * Converts DynamoDB provisioning settings between HOCON text and a DynamoDBVitalProvisioning
 * object, and reads a string attribute from a DynamoDB item. Parsing reads a "Properties" section
 * of six throughput numbers, then one section per graph kind in mainKeys, and stores that
 * section's stored, indexed, read and write values under a lower-camel prefix. Rendering writes
 * the same keys back out, so text it produces can be parsed again by provisioningConfigFromString.
 */
package ai.vital.dydb.model;

import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_number_index_read;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_number_index_write;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_read;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_string_index_read;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_string_index_write;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_write;
import ai.vital.vitalsigns.model.property.IProperty;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigRenderOptions;
import com.typesafe.config.ConfigValue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynDBModelUtils {

	/**
	 * Each name here is a required top-level section when parsing, and its lower-camel form
	 * prefixes the property names, e.g. "HyperNode" gives "hyperNode_read".
	 */
	static List<String> mainKeys = Arrays.asList("Node", "Edge", "HyperNode", "HyperEdge");
	
	public static DynamoDBVitalProvisioning provisioningConfigFromString(String configAsString) {

		Config provConfig = ConfigFactory.parseString(configAsString);
		
		DynamoDBVitalProvisioning config =  new DynamoDBVitalProvisioning();
		
		// Typesafe Config throws if this section, or any key read below, is missing or of the
		// wrong type, so a partial config fails here rather than leaving unset properties.
		Config properties = provConfig.getConfig("Properties");
		
		config.set(Property_hasProperties_read.class, properties.getLong("read"));
		config.set(Property_hasProperties_write.class, properties.getLong("write"));

		config.set(Property_hasProperties_string_index_read.class, properties.getLong("string_index_read"));
		config.set(Property_hasProperties_string_index_write.class, properties.getLong("string_index_write"));

		config.set(Property_hasProperties_number_index_read.class, properties.getLong("number_index_read"));
		config.set(Property_hasProperties_number_index_write.class, properties.getLong("number_index_write"));
		
		
		for(String k : mainKeys) {
			
			Config single = provConfig.getConfig(k);
			
			// Lowercases only the first character: "HyperEdge" becomes "hyperEdge", giving keys
			// such as "hyperEdge_stored".
			String prefix = k.substring(0,1).toLowerCase() + k.substring(1);
			
			config.setProperty(prefix + "_stored", single.getBoolean("stored"));
			config.setProperty(prefix + "_indexed", single.getBoolean("indexed"));
			config.setProperty(prefix + "_read", single.getLong("read"));
			config.setProperty(prefix + "_write", single.getLong("write"));
			
		}
	
		// entrySet yields flattened leaf paths such as "Node.read", so every value inside a
		// section is skipped by the dot test. Only a top-level scalar key whose name is not in
		// mainKeys raises the error; an extra section of nested values does not.
		for(Map.Entry<String, ConfigValue> entry : provConfig.entrySet()) {
			if(entry.getKey().contains(".")) continue;
			if(mainKeys.contains(entry.getKey())) continue;
			throw new RuntimeException("Unknown provisioning key: " + entry.getKey());
		}
		
		return config;
		
	}
	
	public static String provisioningConfigToString(DynamoDBVitalProvisioning provisioning) {

		Map<String, Object> map = new HashMap<String, Object>();
		
		Map<String, Object> properties =  new LinkedHashMap<String, Object>();
		
		properties.put("read", provisioning.getRaw(Property_hasProperties_read.class));
		properties.put("write", provisioning.getRaw(Property_hasProperties_write.class));
		
		properties.put("number_index_read", provisioning.getRaw(Property_hasProperties_number_index_read.class));
		properties.put("number_index_write", provisioning.getRaw(Property_hasProperties_number_index_write.class));

		properties.put("string_index_read", provisioning.getRaw(Property_hasProperties_string_index_read.class));
		properties.put("string_index_write", provisioning.getRaw(Property_hasProperties_string_index_write.class));
		
		map.put("Properties", properties);
		
		for(String k : mainKeys) {
			
			String prefix = k.substring(0,1).toLowerCase() + k.substring(1);
			
			Map<String, Object> g = new LinkedHashMap<String, Object>();
			
			// Raw values are used so that plain Booleans and numbers go into the map, which
			// parseMap can turn into config values.
			g.put("stored", ((IProperty) provisioning.getProperty(prefix + "_stored")).rawValue());
			g.put("indexed", ((IProperty) provisioning.getProperty(prefix + "_indexed")).rawValue());
			g.put("read", ((IProperty) provisioning.getProperty(prefix + "_read")).rawValue());
			g.put("write", ((IProperty) provisioning.getProperty(prefix + "_write")).rawValue());
		
			map.put(k, g);
			
		}
		
		
		// parseMap turns the nested Maps into nested config objects, one per section.
		Config config = ConfigFactory.parseMap(map);
		
		// The options are immutable: each setter returns a new copy.
		ConfigRenderOptions opts = ConfigRenderOptions.defaults();
		// Comments and origin comments are turned off and formatting is turned on, so the output
		// holds only the settings in an indented layout.
		opts = opts.setComments(false);
		opts = opts.setOriginComments(false);
		opts = opts.setFormatted(true);
		// Non-JSON output renders in HOCON syntax, which ConfigFactory.parseString reads back.
		opts = opts.setJson(false);
		
		String rendered = config.root().render(opts);
		
		return rendered;
		
		
	}

	/**
	 * Returns null when the item has no attribute under that name; otherwise returns the
	 * attribute's string member.
	 */
	public static String getStringValue(Map<String, AttributeValue> item, String field) {

		AttributeValue av = item.get(field);
		if(av == null) return null;
		return av.getS();
		
	}

}
