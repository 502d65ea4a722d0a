package com.ixdetix.incubator.skeleton;

import android.app.Application;

import app.security.KeyStoreManager;
import app.security.SecureKit;

import e.i.b.f_2;

public final class IncubatorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Create both singletons once.
        SecureKit.Companion secureKitCompanion = SecureKit.companion;
        f_2.e(this, "context");
        // The null check sits inside the companion lock, so concurrent calls create one instance
        // and later calls keep it.
        synchronized (secureKitCompanion) {
            if (SecureKit.instance == null) {
                SecureKit.instance = new SecureKit(this, null);
            }
        }
        KeyStoreManager.Companion keyStoreCompanion = KeyStoreManager.companion;
        f_2.e(this, "context");
        synchronized (keyStoreCompanion) {
            if (KeyStoreManager.instance == null) {
                KeyStoreManager.instance = new KeyStoreManager(this);
            }
        }
    }
}
