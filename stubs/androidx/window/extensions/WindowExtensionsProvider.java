// Stand-in for the device's androidx.window.extensions library: the device's level is the system
// property "androidx.window.extensions.vendorApiLevel"; a device without it has no extensions, and
// the call throws UnsupportedOperationException as the library's compile-only form does.
package androidx.window.extensions;

public final class WindowExtensionsProvider {
    public static final String LEVEL_PROPERTY = "androidx.window.extensions.vendorApiLevel";

    private WindowExtensionsProvider() {}

    public static WindowExtensions getWindowExtensions() {
        String level = System.getProperty(LEVEL_PROPERTY);
        if (level == null) {
            throw new UnsupportedOperationException("Stub, replace with implementation.");
        }
        int vendorApiLevel = Integer.parseInt(level.trim());
        return () -> vendorApiLevel;
    }
}
