/* Stand-in for the graph-object framework's operation status: written from this project's callers, called members only. */
package ai.vital.vitalservice;

public class VitalStatus {

	public enum Status {
		ok,
		error
	}

	private Status status;

	private String message;

	private int successes = 0;

	private VitalStatus(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public static VitalStatus withOK() {
		return new VitalStatus(Status.ok, null);
	}

	public static VitalStatus withOKMessage(String message) {
		return new VitalStatus(Status.ok, message);
	}

	public static VitalStatus withError(String message) {
		return new VitalStatus(Status.error, message);
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public int getSuccesses() {
		return successes;
	}

	public void setSuccesses(int successes) {
		this.successes = successes;
	}

	@Override
	public String toString() {
		return "status: " + status + (message != null ? ", message: " + message : "") + ", successes: " + successes;
	}

}
