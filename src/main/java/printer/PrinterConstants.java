/*
 * Declares an empty interface that holds no constants or methods.
 */
package printer;

public interface PrinterConstants {
}
