/*
 * Click listener for one adapter row: on click it looks up the item at its saved position and
 * passes both to the adapter's listener, doing nothing when no listener is set.
 */
package app.feature;

import android.view.View;

public final class ItemClickHandler implements View.OnClickListener {
    public final FeatureAdapter adapter;
    public final int position;

    @Override
    public final void onClick(View v) {
        FeatureAdapter.OnItemClickListener listener = this.adapter.listener;
        if (listener != null) {
            listener.onItemClick(this.position, this.adapter.items.get(this.position));
        }
    }

    public ItemClickHandler(FeatureAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }
}
