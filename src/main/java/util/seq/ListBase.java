/*
 * Declares an empty abstract base type with no fields or methods.
 */
package util.seq;

public abstract class ListBase {
}
