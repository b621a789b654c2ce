/* Stand-in for the graph-object framework's query element type: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

/**
 * Common type of the elements of a criteria container: criteria and nested containers.
 */
public interface VitalGraphQueryElement {
}
