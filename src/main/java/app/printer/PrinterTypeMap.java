/*
 * An empty abstract base type with no members.
 */
package app.printer;

public abstract class PrinterTypeMap {

}
