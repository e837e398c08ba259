/*
 * Declares one method returning an int size for implementers to supply.
 */
package sizing;

public interface SizeSource {
    int size();
}
