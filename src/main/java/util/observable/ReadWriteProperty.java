package util.observable;

import kotlin.reflect.KProperty;

public interface ReadWriteProperty extends ReadOnlyProperty {
	void setValue(Object receiver, KProperty property, Object value);
}
