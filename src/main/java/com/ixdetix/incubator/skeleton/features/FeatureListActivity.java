/*
 * Lists the enabled features from the features.json asset in a RecyclerView and, on back press,
 * asks whether to log out and exit. onCreate reads the asset line by line, parses it with Gson
 * into a FeatureListModel, removes entries whose enabled flag is false and hands the rest to a
 * FeatureAdapter, setting its click listener field directly. If parsing fails or gives no feature
 * list, a toast is shown and no adapter is set. Other exceptions from onCreate are rethrown
 * unchecked through sneakyThrow. Choosing Yes in the back-press dialog goes through
 * LogoutClickListener to performLogout.
 */
package com.ixdetix.incubator.skeleton.features;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feature.FeatureAdapter;

import com.htcangelfund.hconnect.R;

import com.google.gson.Gson;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class FeatureListActivity extends AppCompatActivity {
    /**
     * Null until findCachedView's first lookup creates it.
     */
    public HashMap<Integer, View> viewCache;

    @Override
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            setContentView(R.layout.activity_feature_list);
            RecyclerView recyclerView = (RecyclerView) findCachedView(R.id.rv_feature_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The asset is decoded as UTF-8; a missing asset throws an IOException, which leaves
            // through the outer catch.
            InputStreamReader inputStreamReader = new InputStreamReader(getAssets().open("features.json"), "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            // Lines are appended without their line breaks, which JSON does not need between
            // tokens.
            for (String readLine = bufferedReader.readLine(); readLine != null; readLine = bufferedReader.readLine()) {
                sb.append(readLine);
            }
            bufferedReader.close();
            inputStreamReader.close();
            String json = sb.toString();
            FeatureListModel featureListModel = null;
            // Any exception from this call is swallowed and leaves featureListModel null. That leads
            // to the loading-error toast below.
            try {
                featureListModel = new Gson().fromJson(json, FeatureListModel.class);
            } catch (Exception e) {
            }
            List<FeatureItemModel> features = featureListModel != null ? featureListModel.getFeatures() : null;
            // Example: when either the model or its list is null, the toast is shown and onCreate
            // returns before an adapter is attached.
            if (features == null) {
                Toast.makeText(this, "Features loading error", Toast.LENGTH_SHORT).show();
                return;
            }
            // Removing through the iterator avoids a ConcurrentModificationException; flags true,
            // false, true leave two items.
            Iterator<FeatureItemModel> it = features.iterator();
            while (it.hasNext()) {
                if (!it.next().getEnabled()) {
                    it.remove();
                }
            }
            FeatureAdapter featureAdapter = new FeatureAdapter(features);
            FeatureAdapter.OnItemClickListener onItemClickListener = new FeatureAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position, FeatureItemModel featureItemModel) {
                    Intrinsics.checkParameterIsNotNull(featureItemModel, "featureItem");
                    // Both known names only run the null check on the activity; any other name
                    // does nothing.
                    if ("sample1".equals(featureItemModel.getName())) {
                        FeatureListActivity.checkActivityContext(FeatureListActivity.this);
                    } else if ("sample2".equals(featureItemModel.getName())) {
                        FeatureListActivity.checkActivityContext(FeatureListActivity.this);
                    }
                }
            };
            // The listener is set on the adapter before the adapter is attached to the
            // RecyclerView.
            featureAdapter.listener = onItemClickListener;
            recyclerView.setAdapter(featureAdapter);
        } catch (Throwable throwable) {
            // sneakyThrow throws the caught throwable itself, so this outer throw is never reached
            // and checked exceptions such as IOException pass out unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Logout and Exit?");
        builder.setPositiveButton("Yes", new LogoutClickListener(this));
        // Cancel only closes the dialog, since DismissListener's onClick is empty.
        builder.setNegativeButton("Cancel", DismissListener.INSTANCE);
        builder.create().show();
    }

    /**
     * Hands a back press to the activity's OnBackPressedDispatcher, which runs any registered
     * callbacks.
     */
    public static final void performLogout(FeatureListActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
    }

    public static final void checkActivityContext(FeatureListActivity activity) {
        // Only checks that the activity is not null, throwing if it is.
        Intrinsics.checkParameterIsNotNull(activity, "context");
    }

    /**
     * Memoizes findViewById by id; a null result is not treated as a hit and is looked up again on
     * the next call.
     */
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no check happens at run time and the original
        // throwable is thrown unchanged.
        throw (T) thrown;
    }
}

/**
 * Connects the dialog's Yes button to performLogout for the activity passed in.
 */
final class LogoutClickListener implements DialogInterface.OnClickListener {
    final FeatureListActivity activity;

    LogoutClickListener(FeatureListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        FeatureListActivity.performLogout(this.activity);
    }
}
