/*
 * Stateless dialog button listener with an empty onClick; the single INSTANCE can be shared.
 */
package com.ixdetix.incubator.skeleton.features;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();
    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
    }
}
