package errors;

/**
 * Thrown when a switch meets a value none of its branches handles.
 */
public final class NoBranchMatchedException extends RuntimeException {
}
