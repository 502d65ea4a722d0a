/*
 * Receives the outcome of an authentication attempt as one boolean.
 */
package app.biometric;

public interface AuthCallback {
    void onResult(boolean result);
}
