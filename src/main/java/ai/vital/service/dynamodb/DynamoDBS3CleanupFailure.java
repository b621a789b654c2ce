package ai.vital.service.dynamodb;

/*
 * The items were saved or deleted, but removing the old S3 values failed.
 */
public class DynamoDBS3CleanupFailure extends DynamoDBException {

	private static final long serialVersionUID = 1L;

	public DynamoDBS3CleanupFailure(String message) {
		super(message);
	}

	public DynamoDBS3CleanupFailure(String message, Throwable cause) {
		super(message, cause);
	}
	
}
