/*
 * Declares an empty interface that has no methods for implementers to provide.
 */
package base;

public interface Component {
}
