/* Stand-in for the graph-object framework's property trait classes: written from this project's callers, class literals only. */
package ai.vital.vitalsigns.model.properties;

/**
 * Names a core property in GraphObject.get/set/getRaw (NS + its name after "Property_").
 */
public class Property_hasProperties_string_index_read {

}
