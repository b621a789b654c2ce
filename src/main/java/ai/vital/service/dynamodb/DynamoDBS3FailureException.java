package ai.vital.service.dynamodb;

/*
 * Conversion or S3 writing failed before any DynamoDB write.
 */
public class DynamoDBS3FailureException extends DynamoDBException {

	private static final long serialVersionUID = 1L;

	public DynamoDBS3FailureException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
