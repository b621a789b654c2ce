/*
 * Replaces string properties whose value starts with "::S3::" by reading the rest of the value as
 * a key from the driver's S3 facade, then writing the fetched text onto the same object. For
 * example, "::S3::abc" is looked up under the key "abc". Batch resolving is not offered:
 * supportsBatchResolve returns false and resolveGraphObjects throws.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.vitalservice.query.QueryStats;
import ai.vital.vitalservice.query.QueryTime;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.StringProperty;
import ai.vital.vitalsigns.query.graph.GraphObjectResolver;
import ai.vital.vitalsigns.rdf.RDFUtils;

import java.util.HashMap;
import java.util.Map;

public class DynamoDBGraphObjectResolver implements GraphObjectResolver{

	private DynamoDBDriver driver;

	private QueryStats queryStats;
	
	public DynamoDBGraphObjectResolver(DynamoDBDriver driver, QueryStats queryStats) {
		this.driver = driver;
		this.queryStats = queryStats;
	}
	
	@Override
	public GraphObject resolveGraphObject(GraphObject object) {

		Map<String, IProperty> propertiesMap = object.getPropertiesMap();
		
		Map<String, String> updatedProps = null;
		
		for(Map.Entry<String, IProperty> entry : propertiesMap.entrySet()) {
			
			// The property is unwrapped before the type check, so wrapped string values are also
			// examined.
			IProperty prop = entry.getValue().unwrapped();
			
			if(!(prop instanceof StringProperty)) continue;
			
			String s = prop.toString();
			String s3Marker = "::S3::";
			
			if(s.startsWith(s3Marker)) {

				long startS3 = System.currentTimeMillis();
				String key = s.substring(s3Marker.length());
				
				String value = null;
				
				try {
					
					value = driver.getS3Facade().getKey(key);
					
					if(queryStats != null) {
						long time = queryStats.addObjectsResolvingTimeFrom(startS3);
						if(queryStats.getQueriesTimes() != null) {
							queryStats.getQueriesTimes().add(new QueryTime("S3", "S3 key: " + key, time));
						}
					}
					
				} catch(Exception e) {
					
					// the marker is never handed on as the value
					throw new RuntimeException("Couldn't read S3 value: " + e.getLocalizedMessage(), e);
				}
				
				// Writes are collected here and applied after the loop, leaving the iterated map
				// untouched while it is walked.
				if(updatedProps == null) {
					updatedProps = new HashMap<String, String>();
				}
				
				// The short property name is the key used by setProperty.
				updatedProps.put(RDFUtils.getPropertyShortName(entry.getKey()), value);
				
			}
			
		}
		
		//now update the props in a single pass
		if(updatedProps != null) {
			
			for(Map.Entry<String, String> entry : updatedProps.entrySet()) {
			
				object.setProperty(entry.getKey(), entry.getValue());
				
			}
			
		}
		
		// The same instance is returned, modified in place.
		return object;
	}

	@Override
	public Map<String, GraphObject> resolveGraphObjects(Map<String, GraphObject> uris) {
		throw new RuntimeException("This provider does not support batch resolving");
	}

	@Override
	public boolean supportsBatchResolve() {
		return false;
	}

}
