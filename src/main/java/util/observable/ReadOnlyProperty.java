package util.observable;

import reflect.GlobalPositionModifier;

public interface ReadOnlyProperty {
	Object getValue(Object receiver, GlobalPositionModifier property);
}
