/*
 * Declares a final class with no fields or methods beyond the implicit default constructor.
 */
package base;

public final class ComponentState {
}
