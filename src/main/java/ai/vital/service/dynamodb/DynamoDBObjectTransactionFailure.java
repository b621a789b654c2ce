package ai.vital.service.dynamodb;

/*
 * The main DynamoDB writes or deletes failed.
 */
public class DynamoDBObjectTransactionFailure extends DynamoDBException {

	private static final long serialVersionUID = 1L;

	public DynamoDBObjectTransactionFailure(String message, Throwable cause) {
		super(message, cause);
	}
	
}
