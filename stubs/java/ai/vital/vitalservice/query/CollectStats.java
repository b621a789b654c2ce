/* Stand-in for the graph-object framework's query statistics level: written from this project's callers, called members only. */
package ai.vital.vitalservice.query;

/**
 * none: no statistics; normal: time totals; detailed: time totals and one entry per database call.
 */
public enum CollectStats {
	none,
	normal,
	detailed
}
