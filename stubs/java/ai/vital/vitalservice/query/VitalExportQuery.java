/* Stand-in for the graph-object framework's export query: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

/**
 * Pages through one segment. A non-null datasetURI keeps only objects with that provenance.
 */
public class VitalExportQuery extends VitalSelectQuery {

	private String datasetURI;

	public VitalExportQuery() {
	}

	public String getDatasetURI() {
		return datasetURI;
	}

	public void setDatasetURI(String datasetURI) {
		this.datasetURI = datasetURI;
	}

}
