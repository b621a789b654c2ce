/*
 * Checked base type of the service's errors, built from a message, a cause, or both; the four
 * failure types extend it.
 */
package ai.vital.service.dynamodb;

public class DynamoDBException extends Exception {

	private static final long serialVersionUID = 1L;

	public DynamoDBException(String message) {
		super(message);
	}

	public DynamoDBException(Throwable cause) {
		super(cause);
	}

	public DynamoDBException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
