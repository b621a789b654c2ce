/* Stand-in for the graph-object framework's service constants: written from this project's callers, called members only. */
package ai.vital.vitalservice;

import ai.vital.vitalsigns.model.VitalTransaction;

public class VitalServiceConstants {

	/**
	 * Marks a write made outside any transaction. It is compared by reference and by URI.
	 */
	public static final VitalTransaction NO_TRANSACTION;

	static {
		NO_TRANSACTION = new VitalTransaction();
		NO_TRANSACTION.setURI("urn:dydb-standin:transaction:none");
	}

}
