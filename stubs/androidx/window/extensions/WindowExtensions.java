// Stand-in for the device's androidx.window.extensions library (shipped by the device maker, served
// by no registry here): the window extensions a device offers; only the member the program calls.
package androidx.window.extensions;

public interface WindowExtensions {
    // The vendor API level of the device's window extensions.
    int getVendorApiLevel();
}
