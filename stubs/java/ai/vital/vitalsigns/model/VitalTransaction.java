/* Stand-in for the graph-object framework's core graph object classes: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model;

/**
 * A transaction; its ID is the transactionID property (Property_hasTransactionID).
 */
public class VitalTransaction extends GraphObject {

	public VitalTransaction() {
	}

}
