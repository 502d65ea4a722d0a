package com.ixdetix.incubator.skeleton.eula;

import android.content.Intent;
import android.view.View;

import com.ixdetix.incubator.skeleton.SplashActivity;

import prefs.PrefsUtil;

public final class ButtonClickListener implements android.view.View.OnClickListener {
    public final int buttonIndex;
    /**
     * This must be an EULAActivity, or onClick throws ClassCastException.
     */
    public final Object host;

    public ButtonClickListener(int buttonIndex, Object host) {
        this.buttonIndex = buttonIndex;
        this.host = host;
    }

    // 0 accepts the EULA, 1 declines it.
    @Override
    public final void onClick(View v) {
        switch (buttonIndex) {
            case 0:
                // commit() writes synchronously, so the flag is stored before SplashActivity
                // starts.
                PrefsUtil.INSTANCE.getPreferences((EULAActivity)host).edit().putBoolean("IsEULAAccepted", true).commit();
                ((EULAActivity) host).startActivity(new Intent((EULAActivity) host, SplashActivity.class));
                ((EULAActivity) host).finish();
                break;
            case 1:
                ((EULAActivity) host).finish();
                break;
            default:
                // Any other index throws NullPointerException.
                throw null;
        }
    }
}
