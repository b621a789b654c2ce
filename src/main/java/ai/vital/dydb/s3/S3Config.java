package ai.vital.dydb.s3;

/*
 * The S3 bucket and the key root under which large string values are kept. With fakes3 set,
 * objects are deleted one at a time instead of by multi-object delete.
 */
public class S3Config {

	private String bucket;
	
	private String root = "";
	
	private boolean fakes3 = false;

	public S3Config(String bucket, String root) {
		this.bucket = bucket;
		this.root = root;
	}

	public String getBucket() {
		return bucket;
	}

	public String getRoot() {
		return root;
	}

	public boolean isFakes3() {
		return fakes3;
	}

	public void setFakes3(boolean fakes3) {
		this.fakes3 = fakes3;
	}
	
}
