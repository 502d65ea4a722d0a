/*
 * Adapts BiometricPrompt's callback methods into calls on an AuthCallback and, for some errors,
 * shows a short toast using the fragment's context. Errors and failed attempts both report false.
 * Error codes are first grouped into a reason label, which is logged and then decides whether the
 * user sees a toast. Every handler uses the callback, while the fragment only supplies the context
 * for that toast.
 */
package app.biometric;

import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Turns prompt outcomes into AuthCallback results. Only onAuthenticationSucceeded reports true.
 */
public final class BiometricResultHandler extends BiometricPrompt.AuthenticationCallback {
    public final Fragment fragment;
    public final AuthCallback callback;

    public BiometricResultHandler(AuthCallback callback, Fragment fragment) {
        this.callback = callback;
        this.fragment = fragment;
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        Intrinsics.checkParameterIsNotNull(errString, "errString");
        // Example: ERROR_LOCKOUT becomes "Lockout", which later shows a toast, while a code not
        // listed below stays "else" and shows none.
        String reason = "else";
        // BiometricPrompt error codes
        switch (errorCode) {
            case BiometricPrompt.ERROR_USER_CANCELED:
                reason = "Canceled";
                break;
            case BiometricPrompt.ERROR_CANCELED:
                reason = "Canceled";
                break;
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                reason = "Canceled";
                break;
            case BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED:
                reason = "SecurityUpdateRequired";
                break;
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                reason = "LockoutPerm";
                break;
            case BiometricPrompt.ERROR_LOCKOUT:
                reason = "Lockout";
                break;
            default:
                reason = "else";
                break;
        }
        Log.e("[BiometricHelper]", "ErrorString->" + errString + ", errorCode: " + errorCode + " reason: " + reason);
        // False is reported for every error code, before any toast is shown.
        callback.onResult(false);
        // Only the security-update and the two lockout labels reach the toast; the three cancel
        // codes and any unlisted code end without one.
        switch (reason) {
            case "Canceled":
            case "else":
                break;
            default:
                // The context is read from the fragment at the moment the error arrives.
                Toast.makeText(fragment.getContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onAuthenticationFailed() {
        Log.e("[BiometricHelper]", "onAuthenticationFailed");
        // This reports false independently of onAuthenticationError. If onAuthenticationSucceeded also runs later, onResult can receive
        // false and then true.
        callback.onResult(false);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // Throws if result is null, before the success is logged or reported.
        Intrinsics.checkParameterIsNotNull(result, "result");
        Log.i("[BiometricHelper]", "onAuthenticationSucceeded");
        this.callback.onResult(true);
    }
}
