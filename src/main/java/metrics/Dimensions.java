/*
 * Declares three int getters for implementers to supply, and nothing here links their values.
 */
package metrics;

public interface Dimensions {
    int primary();

    int secondary();

    int resolvedPrimary();
}
