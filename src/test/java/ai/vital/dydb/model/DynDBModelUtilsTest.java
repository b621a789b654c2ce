/*
 * Checks that provisioning text parses and prints back with every value kept, and that an unknown
 * top-level key is refused.
 */
package ai.vital.dydb.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning;

import com.typesafe.config.ConfigFactory;

public class DynDBModelUtilsTest {

	/**
	 * Every number differs, 1 to 14, and the flags mix true and false, so a value read into or
	 * written from the wrong field changes the result.
	 */
	static final String TEXT = "Properties { read = 1, write = 2, string_index_read = 3, string_index_write = 4, number_index_read = 5, number_index_write = 6 }\n"
			+ "Node { stored = true, indexed = false, read = 7, write = 8 }\n"
			+ "Edge { stored = false, indexed = true, read = 9, write = 10 }\n"
			+ "HyperNode { stored = true, indexed = true, read = 11, write = 12 }\n"
			+ "HyperEdge { stored = false, indexed = false, read = 13, write = 14 }\n";

	@Test
	public void provisioningConfigRoundTripsAllValues() {
		DynamoDBVitalProvisioning config = DynDBModelUtils.provisioningConfigFromString(TEXT);
		String text = DynDBModelUtils.provisioningConfigToString(config);
		// Comparing parsed configs instead of strings ignores key order and the formatting of the
		// printed text.
		assertEquals(ConfigFactory.parseString(TEXT), ConfigFactory.parseString(text));
	}

	@Test
	public void unknownTopLevelKeyIsRefused() {
		try {
			DynDBModelUtils.provisioningConfigFromString(TEXT + "foo = 1\n");
			fail("unknown key accepted");
		} catch(RuntimeException e) {
			assertEquals("Unknown provisioning key: foo", e.getMessage());
		}
	}
}
