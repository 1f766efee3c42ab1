package util.observable;

import kotlin.reflect.KProperty;

public interface ReadOnlyProperty {
	Object getValue(Object receiver, KProperty property);
}
