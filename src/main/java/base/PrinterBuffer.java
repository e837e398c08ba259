/*
 * Declares an empty interface with no methods, so it can serve only as a marker type.
 */
package base;

public interface PrinterBuffer {
}
