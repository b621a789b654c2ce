/*
 * Carries the on/off switch for transactions, the names of the transactions table and its images
 * table, and read and write capacity units for each table. isTxEnabled and getTxEnabled read the
 * same flag.
 */
package ai.vital.dydb.transactions;

/*
 * Transactions settings: disabled by default. When enabled, the driver names both tables after its
 * tables prefix.
 */
public class TransactionsConfig {

	private boolean txEnabled = false;
	
	/**
	 * Both names stay null until set; nothing in this class derives them.
	 */
	private String transactionsTableName;
	
	private String transactionsImagesTableName;
	
	/**
	 * The four capacities start at 1 unit and have no setters, so every instance reports 1 read
	 * and 1 write unit for each table.
	 */
	private long transactionsTableReadCapacityUnits = 1L;
	
	private long transactionsTableWriteCapacityUnits = 1L;
	
	private long transactionsImagesTableReadCapacityUnits = 1L;
	
	private long transactionsImagesTableWriteCapacityUnits = 1L;

	public boolean isTxEnabled() {
		return txEnabled;
	}

	public boolean getTxEnabled() {
		return txEnabled;
	}

	public void setTxEnabled(boolean txEnabled) {
		this.txEnabled = txEnabled;
	}

	public String getTransactionsTableName() {
		return transactionsTableName;
	}

	public void setTransactionsTableName(String transactionsTableName) {
		this.transactionsTableName = transactionsTableName;
	}

	public String getTransactionsImagesTableName() {
		return transactionsImagesTableName;
	}

	public void setTransactionsImagesTableName(String transactionsImagesTableName) {
		this.transactionsImagesTableName = transactionsImagesTableName;
	}

	public long getTransactionsTableReadCapacityUnits() {
		return transactionsTableReadCapacityUnits;
	}

	public long getTransactionsTableWriteCapacityUnits() {
		return transactionsTableWriteCapacityUnits;
	}

	public long getTransactionsImagesTableReadCapacityUnits() {
		return transactionsImagesTableReadCapacityUnits;
	}

	public long getTransactionsImagesTableWriteCapacityUnits() {
		return transactionsImagesTableWriteCapacityUnits;
	}
	
}
