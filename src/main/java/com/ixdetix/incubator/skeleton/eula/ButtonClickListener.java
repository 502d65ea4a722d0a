/*
 * Handles the two EULA buttons; the index fixed at construction picks the action.
 */
package com.ixdetix.incubator.skeleton.eula;

import android.content.Intent;
import android.view.View;

import com.ixdetix.incubator.skeleton.SplashActivity;

import prefs.PrefsUtil;

public final class ButtonClickListener implements View.OnClickListener {
    public final int buttonIndex;
    public final EULAActivity host;

    public ButtonClickListener(int buttonIndex, EULAActivity host) {
        this.buttonIndex = buttonIndex;
        this.host = host;
    }

    // 0 accepts the EULA, 1 declines it.
    @Override
    public final void onClick(View v) {
        switch (buttonIndex) {
            case 0:
                // commit() writes the accepted flag synchronously, so it is stored before
                // SplashActivity starts.
                PrefsUtil.INSTANCE.getPreferences(host).edit().putBoolean("IsEULAAccepted", true).commit();
                host.startActivity(new Intent(host, SplashActivity.class));
                host.finish();
                break;
            case 1:
                // Declining closes this screen and leaves the stored flag untouched.
                host.finish();
                break;
            default:
                // throw null raises a NullPointerException for any index other than 0 or 1.
                throw null;
        }
    }
}
