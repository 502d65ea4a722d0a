package app.biometric;

/**
 * Receives true only on success. Failures and errors both deliver false.
 */
public abstract class AuthCallback {
    public abstract void onResult(boolean result);
}
