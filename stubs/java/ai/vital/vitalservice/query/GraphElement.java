/* Stand-in for the graph-object framework's graph element kinds: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

public enum GraphElement {
	Source
}
