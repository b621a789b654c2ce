package ai.vital.service.dynamodb;

/*
 * The objects were written or deleted, but the properties index is behind.
 */
public class DynamoDBIndexingFailureException extends DynamoDBException {

	private static final long serialVersionUID = 1L;

	public DynamoDBIndexingFailureException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
