/*
 * Builds and parses the DynamoDB table and index names of a segment, and creates, rebuilds and
 * deletes those tables from the segment's provisioning config. A name is the driver's tables
 * prefix, the Base64-encoded segment URI, "__", then either a base type name (Node, Edge,
 * HyperNode, HyperEdge) or a properties suffix. Per-type behaviour comes from provisioning
 * properties named "<typeKey>_stored", "_indexed", "_read" and "_write", where the type key is the
 * lower-camel type name such as "hyperEdge". Main tables are created only for stored types, and
 * one properties table with a string and a number index serves the whole segment. The parsing
 * methods cut these names apart again to find the properties tables or the segment behind a main
 * table name.
 */
package ai.vital.dydb.core;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.util.CreateServiceTables;
import ai.vital.dydb.util.DeleteServiceTables;
import ai.vital.service.dynamodb.DynamoDBException;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalsigns.model.DynamoDBVitalProvisioning;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.VITAL_Edge;
import ai.vital.vitalsigns.model.VITAL_HyperEdge;
import ai.vital.vitalsigns.model.VITAL_HyperNode;
import ai.vital.vitalsigns.model.VITAL_Node;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_number_index_read;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_number_index_write;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_read;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_string_index_read;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_string_index_write;
import ai.vital.vitalsigns.model.properties.Property_hasProperties_write;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.ontology.VitalCoreOntology;
import ai.vital.vitalsigns.uri.URIGenerator;

import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.GlobalSecondaryIndex;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ListTablesResult;
import com.amazonaws.services.dynamodbv2.model.Projection;
import com.amazonaws.services.dynamodbv2.model.ProjectionType;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class CoreUtils {
	
	/**
	 * Appended to the segment's table name prefix to name the shared properties table, e.g.
	 * "pfx_YQ--__properties".
	 */
	public static String SUFFIX_properties = "properties";

	/**
	 * Index names are the segment prefix plus these suffixes, so prefix "YQ--__" gives the string
	 * index "YQ--__properties_string_index".
	 */
	public final static String SUFFIX_properties_string_index = "properties_string_index";

	public final static String SUFFIX_properties_number_index = "properties_number_index";

	/**
	 * URI is the hash key of every main table and of the properties table; Name is the properties
	 * table's range key.
	 */
	public final static String Column_URI = "URI";

	public final static String Column_Name = "Name";

	public final static String Column_StringValue = "StringValue";

	public static final String Column_StringLowerCaseValue = "StringLowerCaseValue";
	
	public static final String Column_StringMultivalues = "StringMultivalues";

	public final static String Column_NumberValue = "NumberValue";

	public final static String Column_NumberMultivalues = "NumberMultivalues";

	public final static String Property_PropertiesList = "PropertiesList";

	/**
	 * Appended to a main table name, not to the segment prefix, e.g. "YQ--__Edge_src_uri_index".
	 */
	public final static String SUFFIX_src_uri_index = "_src_uri_index";
	public final static String SUFFIX_dest_uri_index = "_dest_uri_index";
	

	/**
	 * Order matters: getBaseGraphObjectClazz returns the first entry a class or object matches.
	 * Every simple name here starts with "VITAL_", which the substring(6) calls below strip to get
	 * the type name.
	 */
	public static List<Class<? extends GraphObject>> graphTypes = Arrays.asList(
			VITAL_Node.class, 
			VITAL_Edge.class,
			VITAL_HyperNode.class,
			VITAL_HyperEdge.class);
	
	
	/**
	 * Creates a main table for each stored base type, then the properties table only if the
	 * segment reports at least one indexed type; each definition is passed to
	 * CreateServiceTables.initTable.
	 */
	public static  void createSegmentTables(DynamoDBDriver driver, DynamoDBVitalSegment segment) {
		
		String tableNamePrefix = getTableNamePrefix(driver, segment);
		
		for(Class<? extends GraphObject> c : graphTypes) {
		
			createSegmentTable(driver, tableNamePrefix, c, segment.getProvisioningConfig());
			
		}

		createSegmentPropertiesTable(driver, tableNamePrefix, segment);
		
	}	
	
	/**
	 * Every table and index name of a segment starts with this value, so the parsing methods below
	 * depend on it ending in "__".
	 */
	public static String getTableNamePrefix(DynamoDBDriver driver,
			DynamoDBVitalSegment segment) {
		
		// The '=' padding, '+' and '/' are not legal characters in DynamoDB table names, so they
		// become '-', '.' and '_'. decodeSegmentURI reverses this. For example, URI "a"
		// encodes to "YQ==", giving prefix + "YQ--__".
		String encodedURI = Base64.encodeBase64String(segment.getSegment().getURI().getBytes(StandardCharsets.UTF_8)).replace('=', '-').replace('+', '.').replace('/', '_');
		
		// The "__" separator is what the parsers find with lastIndexOf; the type name after it
		// never contains '_', so an encoded '_' stays on the segment's side.
		return driver.getTablesPrefix()  + encodedURI + "__";
		
	}

	/**
	 * Undoes the encoding of getTableNamePrefix: '-', '.' and '_' turn back into '=', '+' and '/'
	 * before the Base64 text is decoded to the segment URI.
	 */
	public static String decodeSegmentURI(String encodedURI) {
		return new String(Base64.decodeBase64(encodedURI.replace('-', '=').replace('.', '+').replace('_', '/')), StandardCharsets.UTF_8);
	}

	private static boolean createSegmentPropertiesTable(DynamoDBDriver driver,
			String tableNamePrefix, DynamoDBVitalSegment segment) {

		// Returns false and creates nothing when the segment reports no indexed type; otherwise
		// getPropertiesTableDef throws on any missing or non-positive throughput value before a
		// request is made.
		if(segment.isAtLeastOneIndexed()) {
		
			CreateTableRequest createTableDef = getPropertiesTableDef(tableNamePrefix, segment.getProvisioningConfig());
			
			CreateServiceTables.initTable(driver, createTableDef);
			
			return true;
			
		}
		
		return false;
		
	}
	
	/**
	 * Returns the source or destination index name created by createSegmentTable, e.g. VITAL_Edge
	 * with isSource true gives prefix + "Edge_src_uri_index". The check uses equals, so subclasses
	 * of the two edge classes throw.
	 */
	public static String getEdgesIndex(DynamoDBDriver driver, DynamoDBVitalSegment segment, Class<? extends GraphObject> c, boolean isSource) {
		
		if( !(VITAL_Edge.class.equals(c) || VITAL_HyperEdge.class.equals(c)) ) {
			throw new RuntimeException("Expected VITAL_Edge or VITAL_HyperEdge input class");
		}
		
		String tableNamePrefix = getTableNamePrefix(driver, segment);
		
		// Same "VITAL_" strip as createSegmentTable, so the name matches the index created there.
		String typeName = c.getSimpleName().substring(6);
		
		String mainTableName = tableNamePrefix + typeName;
				
		return mainTableName + (isSource ? SUFFIX_src_uri_index : SUFFIX_dest_uri_index);
		
	}
	
	private static boolean createSegmentTable(
			DynamoDBDriver driver,
			String tableNamePrefix, Class<? extends GraphObject> c, DynamoDBVitalProvisioning provisioning) {
		
		// Strips "VITAL_" (6 characters): VITAL_HyperEdge gives "HyperEdge" and, below, typeKey
		// "hyperEdge", whose properties are "hyperEdge_stored", "hyperEdge_indexed" and so on.
		String typeName = c.getSimpleName().substring(6);
		
		String tableName = tableNamePrefix + typeName;
		
		String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);
		
		Boolean stored = (Boolean) ((IProperty) provisioning.getProperty((typeKey + "_stored"))).rawValue();
		
		Boolean indexed = (Boolean) ((IProperty) provisioning.getProperty((typeKey + "_indexed"))).rawValue();

		// A null or false stored flag means no table; the method returns false before the read and
		// write values are read or checked.
		if(stored == null || (stored.booleanValue() == false)) {
			return false;
		}
		
		Long write = (Long) ((IProperty) provisioning.getProperty((typeKey + "_write"))).rawValue();
		
		Long read = (Long) ((IProperty) provisioning.getProperty((typeKey + "_read"))).rawValue();


		// Both capacities must be at least 1; null or 0 throws and no table is created.
		if(write == null || write.longValue() < 1) {
			throw new RuntimeException("Invalid provisioned main table write conifig for type " + typeKey + ": " + write);
		}
		
		if(read == null || read.longValue() < 1) {
			throw new RuntimeException("Invalid provisioned main table read conifig for type " + typeKey + ": " + read);
		}
		
		// Only key attributes are defined: URI always, the two edge attributes only when their
		// indexes are added below.
		List<AttributeDefinition> attributeDefinitions = new ArrayList<AttributeDefinition>();
		
		attributeDefinitions.add(new AttributeDefinition(Column_URI, ScalarAttributeType.S));
		
		CreateTableRequest createTableDef = new CreateTableRequest()
				.withTableName(tableName)
				// URI is the hash key
				.withKeySchema(new KeySchemaElement(Column_URI, KeyType.HASH))
				.withProvisionedThroughput(new ProvisionedThroughput(read, write));

		String srcAttribute = null;
		String destAttribute = null;
		
		// Only Edge and HyperEdge have source and destination attributes; for Node and HyperNode
		// both stay null, so no index is built even when the type is indexed.
		if(c == VITAL_Edge.class) {
			
			srcAttribute = VitalCoreOntology.hasEdgeSource.getURI();
			
			destAttribute = VitalCoreOntology.hasEdgeDestination.getURI();
			
		} else if(c == VITAL_HyperEdge.class) {
	
			srcAttribute = VitalCoreOntology.hasHyperEdgeSource.getURI();
			
			destAttribute = VitalCoreOntology.hasHyperEdgeDestination.getURI();
			
		}
		
		// A missing indexed flag counts as not indexed.
		if(indexed != null && indexed) {
			
			if(srcAttribute != null) {
					
				// Each index is keyed on the edge's source or destination URI, projects all
				// attributes and reuses the main table's read and write capacity.
				GlobalSecondaryIndex srcSi = new GlobalSecondaryIndex()
					.withIndexName(tableName + SUFFIX_src_uri_index)
					.withKeySchema(new KeySchemaElement(srcAttribute, KeyType.HASH))
					.withProvisionedThroughput( new ProvisionedThroughput(read, write))
					.withProjection(new Projection().withProjectionType(ProjectionType.ALL));

				GlobalSecondaryIndex destSi = new GlobalSecondaryIndex()
					.withIndexName(tableName + SUFFIX_dest_uri_index)
					.withKeySchema(new KeySchemaElement(destAttribute, KeyType.HASH))
					.withProvisionedThroughput( new ProvisionedThroughput(read, write))
					.withProjection(new Projection().withProjectionType(ProjectionType.ALL));
				
				attributeDefinitions.add(new AttributeDefinition(srcAttribute, ScalarAttributeType.S));
				attributeDefinitions.add(new AttributeDefinition(destAttribute, ScalarAttributeType.S));
				
				createTableDef.withGlobalSecondaryIndexes(srcSi, destSi);
			
			}
			
		}
				
		// Set after the index branch so the list already holds the edge attributes when indexes
		// were added.
		createTableDef.withAttributeDefinitions(attributeDefinitions);

		CreateServiceTables.initTable( driver, createTableDef );
		
		return true;
		
	}
	
	
	/**
	 * Builds, but does not send, the properties table request. All six throughput values (table,
	 * string index and number index, each read and write) must be non-null and at least 1, or a
	 * RuntimeException names the first bad one in that order.
	 */
	public static CreateTableRequest getPropertiesTableDef(String tableNamePrefix, DynamoDBVitalProvisioning provisioningConfig) {
		
		Long write = (Long) provisioningConfig.getRaw(Property_hasProperties_write.class);
		
		Long read = (Long) provisioningConfig.getRaw(Property_hasProperties_read.class);
		
		if(write == null || write.longValue() < 1) {
			throw new RuntimeException("Invalid provisioned properties table write config: " + write);
		}
		
		if(read == null || read.longValue() < 1) {
			throw new RuntimeException("Invalid provisioned properties table read config: " + read);
		}
		
		
		Long stringIndexWrite = (Long) provisioningConfig.getRaw(Property_hasProperties_string_index_write.class);
		
		Long stringIndexRead = (Long) provisioningConfig.getRaw(Property_hasProperties_string_index_read.class);
		
		if(stringIndexWrite == null || stringIndexWrite.longValue() < 1) {
			throw new RuntimeException("Invalid provisioned properties table string index write config: " + stringIndexWrite);
		}
		
		if(stringIndexRead == null || stringIndexRead.longValue() < 1) {
			throw new RuntimeException("Invalid provisioned properties table string index read config: " + stringIndexRead);
		}
		
		Long numberIndexWrite = (Long) provisioningConfig.getRaw(Property_hasProperties_number_index_write.class);
		
		Long numberIndexRead = (Long) provisioningConfig.getRaw(Property_hasProperties_number_index_read.class);
		
		if(numberIndexWrite == null || numberIndexWrite.longValue() < 1) {
			throw new RuntimeException("Invalid provisioned properties table number index write config: " + numberIndexWrite);
		}
		
		if(numberIndexRead == null || numberIndexRead.longValue() < 1) {
			throw new RuntimeException("Invalid provisioned properties table number index read config: " + numberIndexRead);
		}
		
		//keys are always included
		
		GlobalSecondaryIndex stringSI = new GlobalSecondaryIndex()
		.withIndexName(tableNamePrefix + SUFFIX_properties_string_index)
		.withKeySchema( new KeySchemaElement(Column_Name, KeyType.HASH) )
		.withKeySchema(new KeySchemaElement(Column_StringValue, KeyType.RANGE))
		.withProvisionedThroughput(new ProvisionedThroughput(stringIndexRead, stringIndexWrite))
		.withProjection(new Projection().withProjectionType(ProjectionType.INCLUDE)
				.withNonKeyAttributes("vitaltype", Column_StringValue, Column_StringMultivalues, Column_StringLowerCaseValue));

		// As with the string index above, the second withKeySchema call adds to the list the first
		// one started, giving Name as hash key and NumberValue as range key, so one property's
		// values can be range-queried by number.
		GlobalSecondaryIndex numberSI = new GlobalSecondaryIndex()
		.withIndexName( tableNamePrefix + SUFFIX_properties_number_index)
		.withKeySchema( new KeySchemaElement(Column_Name, KeyType.HASH) )
		.withKeySchema( new KeySchemaElement(Column_NumberValue, KeyType.RANGE) )
		.withProvisionedThroughput(new ProvisionedThroughput(numberIndexRead, numberIndexWrite))
		.withProjection(new Projection().withProjectionType(ProjectionType.INCLUDE)
				.withNonKeyAttributes("vitaltype", Column_NumberMultivalues));
				
		// Keyed by object URI plus property Name, so an object has at most one item per property
		// name. StringValue (S) and NumberValue (N) are defined because they are range keys of the
		// two indexes.
		CreateTableRequest createTableDef = new CreateTableRequest()
				.withTableName(tableNamePrefix + SUFFIX_properties)
				//URI is the hash key, property name is the range key
				.withAttributeDefinitions(
				   new AttributeDefinition( Column_URI, ScalarAttributeType.S ),
				   new AttributeDefinition( Column_Name, ScalarAttributeType.S ),
				   new AttributeDefinition( Column_StringValue, ScalarAttributeType.S ),
				   new AttributeDefinition( Column_NumberValue, ScalarAttributeType.N ))
				.withKeySchema(
					new KeySchemaElement(Column_URI, KeyType.HASH),
					new KeySchemaElement(Column_Name, KeyType.RANGE)
					)
			    .withProvisionedThroughput(new ProvisionedThroughput(read, write))
			    .withGlobalSecondaryIndexes(stringSI, numberSI);	

		
		return createTableDef;

	}	
	
	
	/**
	 * destroys all the tables connected with a segment and deletes its S3 keys
	 * @param driver
	 * @param segment
	 * @return
	 */
	public static boolean deleteSegmentTables(DynamoDBDriver driver, DynamoDBVitalSegment segment) {
		
		// Computed once so the main and properties table names match the ones createSegmentTables
		// built.
		String tableNamePrefix = getTableNamePrefix(driver, segment);
		
		for(Class<? extends GraphObject> c : graphTypes) {
			deleteSegmentTable(driver, segment, tableNamePrefix, c);
		}
		
		// The properties table delete is attempted whether or not any type is indexed; S3 keys are
		// removed last, and true is returned whenever nothing throws.
		DeleteServiceTables.deleteTable(driver, tableNamePrefix + SUFFIX_properties);
		
		driver.getS3Facade().deleteSegmentKeys(segment);
		
		return true;
		
	}
	
	private static boolean deleteSegmentTable(DynamoDBDriver driver,
			DynamoDBVitalSegment segment, String tableNamePrefix,
			Class<? extends GraphObject> c) {
		
		String typeName = c.getSimpleName().substring(6);
		
		String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);
		
		DynamoDBVitalProvisioning provisioningConfig = segment.getProvisioningConfig();
		
		Boolean stored = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_stored"))).rawValue();
		
		Boolean indexed = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_indexed"))).rawValue();

		// Only stored types have a main table, so unstored ones are skipped and false is returned.
		if(stored == null || (stored.booleanValue() == false)) {
			return false;
		}
		
		DeleteServiceTables.deleteTable(driver, tableNamePrefix + c.getSimpleName().substring(6));
		
		return true;
		
	}
	
	
	/**
	 * Deletes the shared properties table when a stored type is indexed, then recreates it from
	 * the current provisioning config.
	 */
	public static void rebuildSegmentPropertiesTable(DynamoDBDriver driver, DynamoDBVitalSegment segment) {
		
		String tableNamePrefix = getTableNamePrefix(driver, segment);
		
		DynamoDBVitalProvisioning provisioningConfig = segment.getProvisioningConfig();
		
		//(1) properties table
		if(true) {
			
			for(Class<? extends GraphObject> c : graphTypes) {

				String typeName = c.getSimpleName().substring(6);

				String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);

				Boolean stored = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_stored"))).rawValue();
				Boolean indexed = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_indexed"))).rawValue();
		
				// A null stored or indexed flag skips the type instead of counting as false.
				if(stored == null || indexed == null) continue;
				
				// One properties table serves all types, so it is deleted once.
				if(stored && indexed) {
					
					DeleteServiceTables.deleteTable(driver, tableNamePrefix + SUFFIX_properties);
					
					break;
					
				}
				
			}
			
		}
		
		if(true) {
			
			for(Class<? extends GraphObject> c : graphTypes) {

				String typeName = c.getSimpleName().substring(6);

				String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);

				Boolean stored = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_stored"))).rawValue();
				Boolean indexed = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_indexed"))).rawValue();
		
				if(stored == null || indexed == null) continue;
				
				if(stored && indexed) {
					
					String tableName = tableNamePrefix + typeKey;
					
				}
				
			}
		}
		
		// Created whether or not the loop deleted anything; throughput values are only checked
		// here, after the delete above.
		CreateTableRequest createTableDef = getPropertiesTableDef(tableNamePrefix, provisioningConfig);
		
		CreateServiceTables.initTable(driver, createTableDef);
		
	}
	
	/**
	 * Returns the first graphTypes entry that c equals or extends, so list order decides when
	 * several match; a class outside all four throws.
	 */
	public static Class<? extends GraphObject> getBaseGraphObjectClazz( Class<? extends GraphObject> c ) {
		
		for(Class<? extends GraphObject> baseClass: graphTypes) {
			
			if(baseClass.isAssignableFrom(c)) {
				return baseClass;
			}
			
		}
		
		throw new RuntimeException("No base class found for class of type: " + c.getCanonicalName());
		
	}
	
	/**
	 * Same lookup for an instance, using isInstance in graphTypes order.
	 */
	public static Class<? extends GraphObject> getBaseGraphObjectClazz(GraphObject object) {
		
		for(Class<? extends GraphObject> c : graphTypes) {
			if(c.isInstance(object)) {
				return c;
			}
		}
		
		throw new RuntimeException("No base class found for object of type: " + object.getClass().getCanonicalName());
		
	}

	/**
	 * Main table for an object, e.g. any VITAL_Edge subclass maps to prefix + "Edge".
	 */
	public static String getObjectsTable(DynamoDBDriver driver,	DynamoDBVitalSegment segment, GraphObject object) {
		return getObjectsTable(driver, segment, getBaseGraphObjectClazz(object));
	}

	public static String getObjectsTable(DynamoDBDriver driver, DynamoDBVitalSegment segment, Class<? extends GraphObject> c ) {
		// Subclasses resolve to their base type first, so all subtypes of one base share its
		// table.
		return getTableNamePrefix(driver, segment) + getBaseGraphObjectClazz(c).getSimpleName().substring(6);
	}
	
	/**
	 * Builds names only; unlike getAvailablePropertiesTables it does not check whether any type is
	 * indexed.
	 */
	public static PropertiesTable getPropertiesTables(DynamoDBDriver driver, DynamoDBVitalSegment segment) {
		PropertiesTable pts = new PropertiesTable();
		String tableNamePrefix = getTableNamePrefix(driver, segment);
		pts.setTable(tableNamePrefix+SUFFIX_properties);
		pts.setStringsIndex(tableNamePrefix+SUFFIX_properties_string_index);
		pts.setNumbersIndex(tableNamePrefix+SUFFIX_properties_number_index);
		return pts;
	}

	/**
	 * The object's base type decides; a null stored flag means false.
	 */
	public static boolean canStoreGraphObject(DynamoDBVitalSegment segment,	GraphObject object) {
		String typeName = getBaseGraphObjectClazz(object).getSimpleName().substring(6);
		DynamoDBVitalProvisioning provisioningConfig = segment.getProvisioningConfig();
		String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);
		Boolean stored = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_stored"))).rawValue();
		return stored != null ? stored.booleanValue() : false;
	}
	
	/**
	 * The class is first reduced to its base type; a null indexed flag means false.
	 */
	public static boolean canIndexGraphObjectClass(DynamoDBVitalSegment segment,	Class<? extends GraphObject> clazz) {
		String typeName = getBaseGraphObjectClazz(clazz).getSimpleName().substring(6);
		DynamoDBVitalProvisioning provisioningConfig = segment.getProvisioningConfig();
		String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);
		Boolean indexed = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_indexed"))).rawValue();
		return indexed != null ? indexed.booleanValue() : false;
	}
	
	/**
	 * Uses the runtime class, which canIndexGraphObjectClass maps to its base type.
	 */
	public static boolean canIndexGraphObject(DynamoDBVitalSegment segment,	GraphObject object) {
		return canIndexGraphObjectClass(segment, object.getClass());
	}
	
	/**
	 * Returns the list of tables available in the segment
	 * @param driver
	 * @param segment
	 * @return
	 */
	public static List<String> getAvailableTables(DynamoDBDriver driver, DynamoDBVitalSegment segment) {
		// Lists names for stored base types in graphTypes order; no DynamoDB call is made, so the
		// names come from the config alone.
		DynamoDBVitalProvisioning provisioningConfig = segment.getProvisioningConfig();
		List<String> tables = new ArrayList<String>();
		for(Class<? extends GraphObject> c : graphTypes) {
			
			
			String typeName = c.getSimpleName().substring(6);
			
			String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);
			
			Boolean stored = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_stored"))).rawValue();
			
			if(stored == null || (stored.booleanValue() == false)) {
				continue;
			}
			
			tables.add(CoreUtils.getObjectsTable(driver, segment, c));
			
		}

		return tables;
	}
	
	/**
	 * Same stored filter as getAvailableTables, but returns the base classes rather than table
	 * names.
	 */
	public static List<Class<? extends GraphObject>> getAvailableBaseTypes(DynamoDBVitalSegment segment) {
		DynamoDBVitalProvisioning provisioningConfig = segment.getProvisioningConfig();
		List<Class<? extends GraphObject>> baseTypes = new ArrayList<Class<? extends GraphObject>>();
		for(Class<? extends GraphObject> baseClazz : graphTypes) {
			
			String typeName = baseClazz.getSimpleName().substring(6);
			
			String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);
			
			Boolean stored = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_stored"))).rawValue();
			
			if(stored == null || (stored.booleanValue() == false)) {
				continue;
			}
			
			baseTypes.add(baseClazz);
			
		}
		return baseTypes;
	}
	
	public static List<String> getTablesForURI(DynamoDBDriver driver, DynamoDBVitalSegment segment, String typeURI) {
		
		Class<? extends GraphObject> clazz = URIGenerator.getClassFromURI(typeURI);
		if( clazz == null ) {
			//return all tables available in the segment
			return getAvailableTables(driver, segment);
		}
		
		DynamoDBVitalProvisioning provisioningConfig = segment.getProvisioningConfig();
		List<String> tables = new ArrayList<String>();
		for(Class<? extends GraphObject> c : graphTypes) {

			// Keeps only base types the resolved class equals or extends, and of those only stored
			// ones; the list is empty when none of the matching bases is stored.
			if(!c.isAssignableFrom(clazz)) continue;
			
			String typeName = c.getSimpleName().substring(6);
			
			String typeKey = typeName.substring(0,1).toLowerCase() + typeName.substring(1);
			
			Boolean stored = (Boolean) ((IProperty) provisioningConfig.getProperty((typeKey + "_stored"))).rawValue();
			
			if(stored == null || (stored.booleanValue() == false)) {
				continue;
			}
			
			tables.add(CoreUtils.getObjectsTable(driver, segment, c));
			
		}

		return tables;
	}
	
	/**
	 * Turns a getter name into a property name: "getFooBar" becomes "fooBar". A name not starting
	 * with "get" throws, and a name of exactly "get" throws StringIndexOutOfBoundsException from
	 * substring(3, 4).
	 */
	public static String getPropertyFromGetter(Method method) {
		String name = method.getName();
		if(!name.startsWith("get")) {
			throw new RuntimeException("");
		} else {
			return name.substring(3, 4).toLowerCase() + name.substring(4);
		}
	}
	
	/**
	 * One entry when the segment reports an indexed type, otherwise empty, the same condition
	 * createSegmentTables uses for the properties table.
	 */
	public static List<PropertiesTable> getAvailablePropertiesTables(DynamoDBDriver driver, DynamoDBVitalSegment segment) {
		List<PropertiesTable> list = new ArrayList<PropertiesTable>();
		if(segment.isAtLeastOneIndexed()) {
			list.add(getPropertiesTables(driver, segment));
		}
		return list;
	}
	
	/**
	 * given the main table name (tables prefix + encoded segment URI + "__" + type name)
	 * returns the corresponding properties tables set
	 * @param driver
	 * @param tableName
	 * @return
	 */
	public static PropertiesTable getPropertiesTableForMainTable(DynamoDBDriver driver, String tableName) {
		
		// An empty tables prefix lets every name pass.
		if(!tableName.startsWith(driver.getTablesPrefix())) {
			throw new RuntimeException("Invalid table name: " + tableName + ", must start with prefix: " + driver.getTablesPrefix());
		}
		
		// Uses lastIndexOf rather than indexOf because the tables prefix and the encoded URI may
		// contain "__". The type name never does.
		int lastIndexOf = tableName.lastIndexOf("__");
		
		if(lastIndexOf < 0) {
			throw new RuntimeException("No underscore in main table name: " + tableName);
		}
		
		// Keeps the "__" so the result equals getTableNamePrefix's output: "pfx_YQ--__Edge" has
		// its last "__" at index 8, giving "pfx_YQ--__" and then "pfx_YQ--__properties".
		String tableNamePrefix = tableName.substring(0, lastIndexOf + 2);
		
		PropertiesTable pts = new PropertiesTable();
		pts.setTable(tableNamePrefix + SUFFIX_properties);
		pts.setStringsIndex(tableNamePrefix + SUFFIX_properties_string_index);
		pts.setNumbersIndex(tableNamePrefix + SUFFIX_properties_number_index);
		
		return pts;
		
	}
	
	/**
	 * pick appropriate segment for main class table
	 * @param driver
	 * @param tableName
	 * @param pool
	 * @return
	 * @throws DynamoDBException
	 */
	public static DynamoDBVitalSegment getSegmentForMainTable(DynamoDBDriver driver, String tableName, List<DynamoDBVitalSegment> pool) throws DynamoDBException {
		
		if (! tableName.startsWith(driver.getTablesPrefix())) {
			throw new DynamoDBException("Table name must start with prefix: " + driver.getTablesPrefix());
		}
		
		// The encoded URI lies between the tables prefix and the last "__": for "pfx_YQ--__Edge"
		// that is substring(4, 8), "YQ--", which decodes to "a".
		int lastIndexOf = tableName.lastIndexOf("__");
		
		if(lastIndexOf < 0) {
			throw new DynamoDBException("Invalid table name, no double-underscore in the name");
		}
		
		// The decoded URI is compared with the full URI of each segment in the pool.
		String uri = decodeSegmentURI(tableName.substring(driver.getTablesPrefix().length(), lastIndexOf));

		// The first segment with an equal URI wins; no match throws DynamoDBException.
		for(DynamoDBVitalSegment s : pool) {
			if(s.getURI().equals(uri)) {
				return s;
			}
		}
		
		throw new DynamoDBException("Segment for table name: " + tableName + " not found in input pool");
		
	}

	/**
	 * Lists the client's tables page by page and keeps only names starting with the tables prefix;
	 * an empty prefix keeps them all.
	 */
	public static List<String> getAllTables(DynamoDBDriver driver) {
		
		ListTablesResult tablesList = null;
		
		String lastEvaluatedTableName = null;
		
		List<String> tables = new ArrayList<String>();
		
		do {

			// continue listing after the last table of the previous page
			tablesList = driver.getClient().listTables(lastEvaluatedTableName);
			
			// A null last evaluated name marks the final page and ends the loop; otherwise it is
			// where the next page starts.
			lastEvaluatedTableName = tablesList.getLastEvaluatedTableName();
			
			for(String tableName : tablesList.getTableNames()) {
				if(tableName.startsWith(driver.getTablesPrefix())) {
					tables.add(tableName);
				}
			}
			
		} while(tablesList == null || lastEvaluatedTableName != null);

		return tables;
		
	}
	
}
