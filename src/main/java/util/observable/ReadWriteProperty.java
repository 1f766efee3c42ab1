package util.observable;

import reflect.GlobalPositionModifier;

public interface ReadWriteProperty extends ReadOnlyProperty {
	void setValue(Object receiver, GlobalPositionModifier property, Object value);
}
