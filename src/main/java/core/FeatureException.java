/*
 * Wraps a model-loading failure message and prefixes a fixed label when printed.
 */
package core;

final class FeatureException extends Exception {

    public FeatureException(final String s) {
        super(s);
    }

    public final String toString() {
        return new String("MascotCapsuleFeatureNotAvailableException : " + getMessage());
    }
}
