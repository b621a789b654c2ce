/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

/**
 * A typed property value. The stand-in keeps no wrapper around values, so unwrapped() gives the
 * value itself.
 */
public interface IProperty {

	IProperty unwrapped();

	Object rawValue();

}
