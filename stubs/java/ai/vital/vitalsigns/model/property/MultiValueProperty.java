/* Stand-in for the graph-object framework's typed property values: written from this project's callers, called members only. */
package ai.vital.vitalsigns.model.property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A multi-valued property: a list of single property values of one concrete class.
 */
public class MultiValueProperty extends ArrayList<IProperty> implements IProperty {

	private static final long serialVersionUID = 1L;

	public MultiValueProperty() {
	}

	public MultiValueProperty(Collection<? extends IProperty> values) {
		super(values);
	}

	@Override
	public IProperty unwrapped() {
		return this;
	}

	/**
	 * A new list of the elements' raw values, in order.
	 */
	@Override
	public Object rawValue() {
		List<Object> l = new ArrayList<Object>(size());
		for(IProperty p : this) {
			l.add(p.rawValue());
		}
		return l;
	}

}
