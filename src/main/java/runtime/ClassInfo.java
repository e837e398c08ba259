/*
 * Wraps a Class so its simple name can be read, and of builds a new wrapper on every call.
 */
package runtime;

/**
 * Names of a class.
 */
public final class ClassInfo {
    public final Class type;

    private ClassInfo(Class type) {
        this.type = type;
    }

    public static ClassInfo of(Class type) {
        return new ClassInfo(type);
    }

    public String simpleName() {
        return type.getSimpleName();
    }
}
