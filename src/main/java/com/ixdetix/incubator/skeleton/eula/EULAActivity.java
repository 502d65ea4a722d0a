/*
 * Shows the EULA from a bundled HTML asset in a WebView, with accept and decline buttons whose
 * clicks go to ButtonClickListener with indexes 0 and 1. Views are looked up through
 * findCachedView, which memoizes findViewById results by id. Any scroll of the WebView sets the
 * accept button's background to the primary color.
 */
package com.ixdetix.incubator.skeleton.eula;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;

import com.htcangelfund.hconnect.R;

import java.util.HashMap;

public final class EULAActivity extends AppCompatActivity {
    public HashMap<Integer, View> viewCache;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Asks for dark status-bar icons suited to a light status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        // The lookups below find their views in this layout, so it has to be set first.
        setContentView(R.layout.activity_eula);
        ((Toolbar) findCachedView(R.id.eula_toolbar)).setTitle(R.string.eula_title_text);
        ((WebView) findCachedView(R.id.eula_web)).loadUrl("file:///android_asset/eula.html");
        ((WebView) findCachedView(R.id.eula_web)).setOnScrollChangeListener(new View.OnScrollChangeListener() {
            // Runs on every scroll change and repaints the accept button each time, whatever the
            // scroll position.
            public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                ((Button) findCachedView(R.id.eula_positive)).setBackgroundColor(EULAActivity.this.getResources().getColor(R.color.colorPrimary, null));
            }
        });
        ((Button) findCachedView(R.id.eula_positive)).setOnClickListener(new ButtonClickListener(0,this));
        ((Button) findCachedView(R.id.eula_negative)).setOnClickListener(new ButtonClickListener(1,this));
    }

    public View findCachedView(int id) {
        // The cache is created on the first lookup.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        // A missing entry and a stored null both lead to a fresh findViewById, so a null result is
        // tried again on the next call.
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }
}
