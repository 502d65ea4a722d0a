/*
 * Checks FeatureListActivity. It lists the enabled entries of the packaged features.json in a
 * RecyclerView through FeatureAdapter and passes row clicks to the adapter's listener. On back it
 * asks for confirmation in an exit dialog before finishing. The last test puts a truncated
 * features.json over the packaged asset to reach the loading error path.
 */
package com.ixdetix.incubator.skeleton.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.htcangelfund.hconnect.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.feature.FeatureAdapter;
import host.HostTest;

/** J16: the feature list from assets/features.json, its clicks and the exit dialog. */
public class FeatureListTest extends HostTest {
    @Test
    public void enabledFeaturesAreListedAndClickable() {
        FeatureListActivity activity = Robolectric.buildActivity(FeatureListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_feature_list);
        // Measuring and laying out the list makes the RecyclerView bind its rows, so getChildAt
        // returns real views.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        FeatureAdapter adapter = (FeatureAdapter) list.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Sample One", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Sample Two", ((TextView) list.getChildAt(1)).getText().toString());
        // A click with the adapter's default listener must not throw.
        list.getChildAt(0).performClick();

        List<String> clicked = new ArrayList<>();
        adapter.listener = (position, item) -> clicked.add(position + ":" + item.getName());
        list.getChildAt(1).performClick();
        // The listener receives the position and the item's name, "sample2", which is not the
        // title shown in the row.
        assertEquals(List.of("1:sample2"), clicked);
    }

    @Test
    public void backAsksBeforeClosing() {
        FeatureListActivity activity = Robolectric.buildActivity(FeatureListActivity.class).setup().get();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's button handling runs through the main looper, so the looper is idled before
        // checking whether the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableJsonShowsTheLoadingError() throws Exception {
        // A zip holding a truncated features.json is added as an extra asset path through
        // reflection, and the activity then reads that broken file instead of the packaged one.
        File overlay = File.createTempFile("features", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(overlay))) {
            zip.putNextEntry(new ZipEntry("assets/features.json"));
            zip.write("{ \"features\": [".getBytes());
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        assets.getClass().getMethod("addAssetPath", String.class).invoke(assets, overlay.getPath());
        FeatureListActivity activity = Robolectric.buildActivity(FeatureListActivity.class).setup().get();
        assertEquals("Features loading error", ShadowToast.getTextOfLatestToast());
        // When parsing fails, the list gets no adapter at all.
        assertNull(((RecyclerView) activity.findViewById(R.id.rv_feature_list)).getAdapter());
    }
}
