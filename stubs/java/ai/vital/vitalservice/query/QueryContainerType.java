/* Stand-in for the graph-object framework's criteria container types: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

public enum QueryContainerType {
	and,
	or
}
