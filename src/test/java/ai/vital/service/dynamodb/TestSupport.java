/*
 * Builds what the service tests need: a test domain of node, edge and hyper classes with typed
 * properties, registered with VitalSigns once when the class loads; AWS clients pointed at servers
 * named by environment variables; drivers with a fresh tables prefix each; services opened through
 * the factory; segments with generated provisioning text; and sample graph objects. A test calls
 * driver(), passes it to service(), then adds segments. Nodes set the properties registered here
 * by short name, as the transactions test sets name and queries NS plus hasName.
 */
package ai.vital.service.dynamodb;

import java.util.Arrays;
import java.util.Date;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.model.DynDBModelUtils;
import ai.vital.dydb.s3.S3Config;
import ai.vital.dydb.transactions.TransactionsConfig;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.factory.VitalServiceFactory;
import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.datatype.Truth;
import ai.vital.vitalsigns.model.DomainOntology;
import ai.vital.vitalsigns.model.VITAL_Edge;
import ai.vital.vitalsigns.model.VITAL_HyperEdge;
import ai.vital.vitalsigns.model.VITAL_HyperNode;
import ai.vital.vitalsigns.model.VITAL_Node;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.properties.Property_hasSegmentID;
import ai.vital.vitalsigns.model.property.BooleanProperty;
import ai.vital.vitalsigns.model.property.DateProperty;
import ai.vital.vitalsigns.model.property.DoubleProperty;
import ai.vital.vitalsigns.model.property.FloatProperty;
import ai.vital.vitalsigns.model.property.GeoLocationProperty;
import ai.vital.vitalsigns.model.property.IntegerProperty;
import ai.vital.vitalsigns.model.property.LongProperty;
import ai.vital.vitalsigns.model.property.OtherProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.model.property.TruthProperty;
import ai.vital.vitalsigns.model.property.URIProperty;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/*
 * Shared by the tests: clients for the servers started by stubs/with-servers.sh, a test domain,
 * drivers with a fresh tables prefix, and segments.
 */
public class TestSupport {

	/**
	 * Namespace of every class and property the static block registers; queries name a property by
	 * its full URI, such as NS plus hasName.
	 */
	public static final String NS = "urn:test:domain#";

	/**
	 * Empty subclasses suffice, as the static block ties each one to its URI in the test domain;
	 * TestSubNode below gives tests a class whose superclass is also in the domain.
	 */
	public static class TestNode extends VITAL_Node {}

	public static class TestSubNode extends TestNode {}

	public static class TestEdge extends VITAL_Edge {}

	public static class TestHyperNode extends VITAL_HyperNode {}

	public static class TestHyperEdge extends VITAL_HyperEdge {}

	static {
		// Runs once when the class loads, before any test can build a node, so VitalSigns knows
		// these classes and property URIs by then.
		DomainOntology domain = new DomainOntology("urn:test:domain", "1.0.0");
		VitalSigns vs = VitalSigns.get();
		vs.registerClass(TestNode.class, NS + "TestNode", domain);
		vs.registerClass(TestSubNode.class, NS + "TestSubNode", domain);
		vs.registerClass(TestEdge.class, NS + "TestEdge", domain);
		vs.registerClass(TestHyperNode.class, NS + "TestHyperNode", domain);
		vs.registerClass(TestHyperEdge.class, NS + "TestHyperEdge", domain);
		vs.registerProperty(NS + "hasName", StringProperty.class, false, null);
		vs.registerProperty(NS + "hasNickName", StringProperty.class, false, NS + "hasName");
		vs.registerProperty(NS + "hasCount", IntegerProperty.class, false, null);
		vs.registerProperty(NS + "hasBig", LongProperty.class, false, null);
		vs.registerProperty(NS + "hasAmount", DoubleProperty.class, false, null);
		vs.registerProperty(NS + "hasRatio", FloatProperty.class, false, null);
		vs.registerProperty(NS + "hasActive", BooleanProperty.class, false, null);
		vs.registerProperty(NS + "hasWhen", DateProperty.class, false, null);
		vs.registerProperty(NS + "hasLink", URIProperty.class, false, null);
		vs.registerProperty(NS + "hasTruth", TruthProperty.class, false, null);
		vs.registerProperty(NS + "hasPlace", GeoLocationProperty.class, false, null);
		vs.registerProperty(NS + "hasOther", OtherProperty.class, false, null);
		// True as the third argument makes hasTags multi-valued, which typed() fills with a list
		// of three.
		vs.registerProperty(NS + "hasTags", StringProperty.class, true, null);
	}

	public static final String BUCKET = "vital-test-bucket";

	/**
	 * Passed with each endpoint as its region; requests still go to the given endpoint, not to
	 * that region's public servers.
	 */
	private static final String REGION = "us-east-1";

	public static AmazonDynamoDBClient dynamoDBClient() {
		// These credentials are fixed; only the S3 ones are read from the environment.
		return (AmazonDynamoDBClient) AmazonDynamoDBClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(env("DYNAMODB_ENDPOINT"), REGION))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local", "local")))
				.build();
	}

	public static AmazonS3Client s3Client() {
		// Path-style access puts the bucket in the request path instead of the host name, so every
		// request goes to the S3_ENDPOINT host itself.
		return (AmazonS3Client) AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(env("S3_ENDPOINT"), REGION))
				.withPathStyleAccessEnabled(true)
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(env("S3_ACCESS_KEY"), env("S3_SECRET_KEY"))))
				.build();
	}

	private static String env(String name) {
		String v = System.getenv(name);
		// Fails at once, naming the variable and the script, instead of passing null into an
		// endpoint.
		if(v == null) throw new IllegalStateException(name + " not set: run the tests through stubs/with-servers.sh");
		return v;
	}

	/**
	 * A driver with a tables prefix of its own, so test classes do not see each other's tables.
	 */
	public static DynamoDBDriver driver(boolean txEnabled) {
		// Base 36 of the nanosecond clock keeps the prefix short: a nanoTime of 1000000 gives
		// tlfls_. The same prefix goes to S3Config and to the driver as its tables prefix.
		String prefix = "t" + Long.toString(System.nanoTime(), 36) + "_";
		TransactionsConfig tx = new TransactionsConfig();
		// With false, createTransaction on a service over this driver throws, as the transactions
		// test checks.
		tx.setTxEnabled(txEnabled);
		return new DynamoDBDriver(dynamoDBClient(), s3Client(), new S3Config(BUCKET, prefix), prefix, tx);
	}

	public static DynamoDBServiceImpl service(DynamoDBDriver driver) {
		// DynamoDBServiceImpl.create refuses callers such as the test classes, so services are
		// opened through the factory, which also creates the service tables and S3 bucket when
		// missing.
		return VitalServiceFactory.openService(driver);
	}

	public static String provisioningText(boolean stored, boolean indexed) {
		// Example: provisioningText(true, false) gives the Properties line, then four lines such
		// as Node { stored = true, indexed = false, read = 5, write = 5 }, one per kind, all with
		// capacity 5.
		StringBuilder sb = new StringBuilder("Properties { read = 5, write = 5, string_index_read = 5, string_index_write = 5, number_index_read = 5, number_index_write = 5 }\n");
		for(String k : new String[]{"Node", "Edge", "HyperNode", "HyperEdge"}) {
			sb.append(k).append(" { stored = ").append(stored).append(", indexed = ").append(indexed).append(", read = 5, write = 5 }\n");
		}
		return sb.toString();
	}

	public static DynamoDBVitalSegment segment(String uri, String id, boolean indexed) {
		// Objects of every kind are stored here; only indexing varies.
		return segment(uri, id, provisioningText(true, indexed));
	}

	public static DynamoDBVitalSegment segment(String uri, String id, String provisioning) {
		VitalSegment s = new VitalSegment();
		s.setURI(uri);
		s.set(Property_hasSegmentID.class, id);
		// The text is parsed by DynDBModelUtils; uri and id become the segment's URI and segment
		// ID.
		return new DynamoDBVitalSegment(s, DynDBModelUtils.provisioningConfigFromString(provisioning));
	}

	public static TestNode node(String uri, String name) {
		TestNode n = new TestNode();
		n.setURI(uri);
		// name may be null; the transactions test saves a node this way to drop its name.
		n.setProperty("name", name);
		return n;
	}

	public static TestEdge edge(String uri, String src, String dest) {
		TestEdge e = new TestEdge();
		e.setURI(uri);
		e.setSourceURI(src);
		e.setDestinationURI(dest);
		return e;
	}

	/**
	 * Sets a value of every property type on the node, the multi-valued tags included.
	 */
	public static <T extends TestNode> T typed(T n) {
		// Values allow exact round-trip checks: 1L << 40 is 1099511627776, beyond int range, and
		// 2.5, 0.25 and -0.125 are exact in binary floating point; the other value contains a
		// quote character. The generic type hands back a TestSubNode when given one.
		n.setProperty("count", 7);
		n.setProperty("big", 1L << 40);
		n.setProperty("amount", 2.5d);
		n.setProperty("ratio", 0.25f);
		n.setProperty("active", true);
		n.setProperty("when", new Date(1234567890123L));
		n.setProperty("link", "urn:linked");
		n.setProperty("truth", Truth.NO);
		n.setProperty("place", new GeoLocationProperty(51.5, -0.125));
		n.setProperty("other", new OtherProperty("v\"x", "urn:dt"));
		n.setProperty("tags", Arrays.asList("a", "b", "c"));
		return n;
	}

	public static TestHyperNode hyperNode(String uri) {
		TestHyperNode n = new TestHyperNode();
		n.setURI(uri);
		return n;
	}

	public static TestHyperEdge hyperEdge(String uri, String src, String dest) {
		TestHyperEdge e = new TestHyperEdge();
		e.setURI(uri);
		e.setSourceURI(src);
		e.setDestinationURI(dest);
		return e;
	}
}
