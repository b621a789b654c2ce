/*
 * Bundles the DynamoDB client, the prefix put before every table name, the transactions settings
 * and an S3 facade built from the S3 client and config, and exposes them through getters to the
 * code that builds table names and runs requests.
 */
package ai.vital.dydb;

import ai.vital.dydb.s3.S3Config;
import ai.vital.dydb.s3.S3Facade;
import ai.vital.dydb.transactions.TransactionsConfig;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.s3.AmazonS3Client;

/*
 * Connection to DynamoDB service, holds the DynamoDB client, tables prefix,
 * transactions config and the S3 facade
 */
public class DynamoDBDriver {

	private AmazonDynamoDBClient client = null;
	
	private String tablesPrefix = "";
	
	private TransactionsConfig txConfig;
	
	private S3Facade s3Facade;
	
	public DynamoDBDriver(AmazonDynamoDBClient client, AmazonS3Client s3Client, S3Config s3Config) {
		// Uses an empty tables prefix and a new TransactionsConfig with its default settings.
		this(client, s3Client, s3Config, "", new TransactionsConfig());
	}
	
	public DynamoDBDriver(AmazonDynamoDBClient client, AmazonS3Client s3Client, S3Config s3Config, String tablesPrefix, TransactionsConfig txConfig) {
		
		// The prefix is checked first, so a null prefix is reported even when a client is also
		// null.
		if(tablesPrefix == null) throw new RuntimeException("tablesPrefix must not be null");
		this.tablesPrefix = tablesPrefix;
		
		if(client == null) throw new NullPointerException("AmazonDynamoDB client cannot be null!");
		if(s3Client == null) throw new NullPointerException("Amazon S3 client cannot be null!");
		if(s3Config == null) throw new NullPointerException("S3Config cannot be null");
		
		this.client = client;
		
		// With transactions enabled, the passed config is changed in place: prefix "dev_" gives
		// "dev_Transactions" and "dev_TransactionsImages".
		if(txConfig.isTxEnabled()) {
			txConfig.setTransactionsTableName(tablesPrefix + "Transactions");
			txConfig.setTransactionsImagesTableName(tablesPrefix + "TransactionsImages");
		}
		
		this.txConfig = txConfig;
		
		this.s3Facade = new S3Facade(s3Client, s3Config);
		
	}

	public AmazonDynamoDBClient getClient() {
		return client;
	}

	public String getTablesPrefix() {
		return tablesPrefix;
	}

	public TransactionsConfig getTxConfig() {
		return txConfig;
	}

	public S3Facade getS3Facade() {
		return s3Facade;
	}

	
	
}
