package app.printer;

import java.util.HashMap;

/**
 * A value for each enum constant.
 */
public final class EnumValueMap extends HashMap<Enum<?>, Object> {
	public EnumValueMap(int initialCapacity) {
		super(initialCapacity);
	}
}
