/*
 * RecyclerView adapter that shows each FeatureItemModel's entry title in a plain TextView row.
 * Each bind attaches an ItemClickHandler carrying the row position, which reads this adapter's
 * listener and items only when clicked, so a listener set after binding still applies.
 */
package app.feature;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdetix.incubator.skeleton.features.FeatureItemModel;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder> {
    public OnItemClickListener listener;
    /**
     * Stored by reference, not copied, so changes to the caller's list show up in later binds and
     * counts.
     */
    public final List<FeatureItemModel> items;

    public interface OnItemClickListener {
        void onItemClick(int position, FeatureItemModel item);
    }

    @Override
    public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new FeatureViewHolder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(FeatureViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(this.items.get(position).getEntryTitle());
        // A new handler per bind keeps the position current when a recycled row is rebound.
        holder.itemView.setOnClickListener(new ItemClickHandler(this, position));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public FeatureAdapter(List<FeatureItemModel> list) {
        super();
        Intrinsics.checkParameterIsNotNull(list, "list");
        this.items = list;
    }

    public final class FeatureViewHolder extends RecyclerView.ViewHolder {
        public FeatureViewHolder(TextView itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }
}
