/*
 * At application start, creates the SecureKit and KeyStoreManager singletons, passing the
 * application. Each check-and-create runs while holding that class's companion object as a lock,
 * and an existing instance is left as it is.
 */
package com.ixdetix.incubator.skeleton;

import android.app.Application;

import app.security.KeyStoreManager;
import app.security.SecureKit;

public final class IncubatorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Create both singletons once.
        SecureKit.Companion secureKitCompanion = SecureKit.Companion;
        synchronized (secureKitCompanion) {
            if (SecureKit.instance == null) {
                SecureKit.instance = new SecureKit(this);
            }
        }
        KeyStoreManager.Companion keyStoreCompanion = KeyStoreManager.Companion;
        synchronized (keyStoreCompanion) {
            if (KeyStoreManager.instance == null) {
                KeyStoreManager.instance = new KeyStoreManager(this);
            }
        }
    }
}
