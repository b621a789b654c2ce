/*
 * Connects to DynamoDB and S3 endpoints named by environment variables, wraps both clients in a
 * driver with transactions enabled and opens the service on it. It then registers two classes and
 * two properties under one namespace and adds a segment whose provisioning text says which base
 * types get tables. Next it saves three people and one edge between two of them, reads one person
 * back by URI and runs a select query on age. Every service call after the segment is added takes
 * the same one-segment list, so reads and the save's existence check look only at that segment.
 */
package ai.vital.example;

import java.util.Arrays;
import java.util.List;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.model.DynDBModelUtils;
import ai.vital.dydb.s3.S3Config;
import ai.vital.dydb.transactions.TransactionsConfig;
import ai.vital.service.dynamodb.DynamoDBServiceImpl;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalServiceConstants;
import ai.vital.vitalservice.factory.VitalServiceFactory;
import ai.vital.vitalservice.query.ResultList;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion;
import ai.vital.vitalservice.query.VitalGraphQueryPropertyCriterion.Comparator;
import ai.vital.vitalservice.query.VitalSelectQuery;
import ai.vital.vitalsigns.VitalSigns;
import ai.vital.vitalsigns.model.DomainOntology;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_Edge;
import ai.vital.vitalsigns.model.VITAL_Node;
import ai.vital.vitalsigns.model.VitalSegment;
import ai.vital.vitalsigns.model.properties.Property_hasSegmentID;
import ai.vital.vitalsigns.model.property.IntegerProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.model.property.URIProperty;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/*
 * The caller's part, against the endpoints exported by stubs/with-servers.sh: clients, a driver,
 * the service, a small domain, a segment, a few saved objects, a read and a select query.
 */
public class DynamoDBServiceExample {

	/**
	 * Namespace prefix joined to local names to form the class URIs and the hasName and hasAge
	 * property URIs registered in main.
	 */
	static final String NS = "urn:example:people#";

	/**
	 * Empty node subclass; it gets its class URI and domain only through the registerClass call in
	 * main.
	 */
	public static class Person extends VITAL_Node {}

	/**
	 * Edge subclass used for the one link saved, from Ann to Bob.
	 */
	public static class Knows extends VITAL_Edge {}

	public static void main(String[] args) throws Exception {

		// One credentials pair, read from S3_ACCESS_KEY and S3_SECRET_KEY, signs the requests of
		// both clients.
		BasicAWSCredentials credentials = new BasicAWSCredentials(System.getenv("S3_ACCESS_KEY"), System.getenv("S3_SECRET_KEY"));
		// The endpoint comes from DYNAMODB_ENDPOINT, and us-east-1 is the signing region that goes
		// with it; the builder's result is cast to the concrete client class.
		AmazonDynamoDBClient dynamoDB = (AmazonDynamoDBClient) AmazonDynamoDBClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(System.getenv("DYNAMODB_ENDPOINT"), "us-east-1"))
				.withCredentials(new AWSStaticCredentialsProvider(credentials)).build();
		// Path-style access puts the bucket name in the URL path instead of the host name, so one
		// plain endpoint address serves any bucket.
		AmazonS3Client s3 = (AmazonS3Client) AmazonS3ClientBuilder.standard()
				.withEndpointConfiguration(new EndpointConfiguration(System.getenv("S3_ENDPOINT"), "us-east-1"))
				.withPathStyleAccessEnabled(true)
				.withCredentials(new AWSStaticCredentialsProvider(credentials)).build();

		TransactionsConfig txConfig = new TransactionsConfig();
		txConfig.setTxEnabled(true);
		// Large string values go under the key root example in example-bucket, and every table
		// name starts with example_.
		DynamoDBDriver driver = new DynamoDBDriver(dynamoDB, s3, new S3Config("example-bucket", "example"), "example_", txConfig);
		DynamoDBServiceImpl service = VitalServiceFactory.openService(driver);

		DomainOntology domain = new DomainOntology("urn:example:people", "1.0.0");
		VitalSigns.get().registerClass(Person.class, NS + "Person", domain);
		VitalSigns.get().registerClass(Knows.class, NS + "Knows", domain);
		VitalSigns.get().registerProperty(NS + "hasName", StringProperty.class, false, null);
		VitalSigns.get().registerProperty(NS + "hasAge", IntegerProperty.class, false, null);

		VitalSegment vs = new VitalSegment();
		vs.setURI("urn:example:segment:people");
		vs.set(Property_hasSegmentID.class, "people");
		// Node and Edge get stored, indexed tables with 5 read and 5 write units, and the
		// properties table and its string and number indexes get 5 each; hyper nodes and hyper
		// edges get no table, so saving one into this segment would be refused.
		String provisioning = "Properties { read = 5, write = 5, string_index_read = 5, string_index_write = 5, number_index_read = 5, number_index_write = 5 }\n"
				+ "Node { stored = true, indexed = true, read = 5, write = 5 }\n"
				+ "Edge { stored = true, indexed = true, read = 5, write = 5 }\n"
				+ "HyperNode { stored = false, indexed = false, read = 1, write = 1 }\n"
				+ "HyperEdge { stored = false, indexed = false, read = 1, write = 1 }\n";
		// The segment returned here, not the one passed in, is what the later calls take.
		DynamoDBVitalSegment segment = service.addSegment(new DynamoDBVitalSegment(vs, DynDBModelUtils.provisioningConfigFromString(provisioning)));
		List<DynamoDBVitalSegment> segments = Arrays.asList(segment);

		Person ann = person("urn:example:ann", "Ann", 34);
		Person bob = person("urn:example:bob", "Bob", 27);
		Person cid = person("urn:example:cid", "Cid", 41);
		Knows knows = new Knows();
		knows.setURI("urn:example:ann-knows-bob");
		knows.setSourceURI(ann.getURI());
		knows.setDestinationURI(bob.getURI());
		// All four objects go into the one segment in a single call without a transaction; the
		// last argument is the list searched for each URI before the write.
		service.save(VitalServiceConstants.NO_TRANSACTION, segment, Arrays.<GraphObject>asList(ann, bob, cid, knows), segments);

		// Reads Bob by URI from the first listed segment that holds it.
		GraphObject read = service.get(segments, URIProperty.withString(bob.getURI()));
		System.out.println("Read back: " + read.getURI() + " name=" + read.getProperty("name") + " age=" + read.getProperty("age"));

		VitalSelectQuery query = VitalSelectQuery.createInstance();
		query.setSegments(Arrays.asList(vs));
		// Matches people whose hasAge is above 30: Ann (34) and Cid (41) pass, Bob (27) does not,
		// so two results are expected.
		query.getCriteriaContainer().add(new VitalGraphQueryPropertyCriterion(NS + "hasAge", Comparator.GT, 30));
		ResultList results = service.selectQuery(segments, query);
		System.out.println("People older than 30: " + results.getTotalResults());
		for(GraphObject g : results) {
			System.out.println("  " + g.getURI() + " " + g.getProperty("name"));
		}
	}

	/**
	 * Builds an unsaved Person with the given URI and its name and age values.
	 */
	static Person person(String uri, String name, int age) {
		Person p = new Person();
		p.setURI(uri);
		p.setProperty("name", name);
		p.setProperty("age", age);
		return p;
	}
}
