/* Stand-in for the graph-object framework's service factory, the caller DynamoDBServiceImpl.securityCheck() admits: written from this project's callers. */
package ai.vital.vitalservice.factory;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.util.CreateServiceTables;
import ai.vital.service.dynamodb.DynamoDBServiceImpl;

public class VitalServiceFactory {

	/**
	 * Creates the service tables and the S3 bucket when they are missing, then opens the service.
	 */
	public static DynamoDBServiceImpl openService(DynamoDBDriver driver) {
		if(!CreateServiceTables.systemTablesExist(driver)) {
			CreateServiceTables.createServiceTables(driver);
		}
		driver.getS3Facade().createBucketIfNotExists();
		return DynamoDBServiceImpl.create(driver);
	}

}
