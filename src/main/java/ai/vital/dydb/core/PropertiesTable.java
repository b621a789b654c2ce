package ai.vital.dydb.core;

/*
 * Names of the properties table and its two indexes: one on string values, one on number values.
 */
public class PropertiesTable {

	private String table;
	
	private String stringsIndex;
	
	private String numbersIndex;

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getStringsIndex() {
		return stringsIndex;
	}

	public void setStringsIndex(String stringsIndex) {
		this.stringsIndex = stringsIndex;
	}

	public String getNumbersIndex() {
		return numbersIndex;
	}

	public void setNumbersIndex(String numbersIndex) {
		this.numbersIndex = numbersIndex;
	}
	
}
