/* Stand-in for the client-side DynamoDB transactions library's TransactionException: written from this project's callers, called members only. */
package com.amazonaws.services.dynamodbv2.transactions.exceptions;

public class TransactionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TransactionException(String message) {
		super(message);
	}

}
