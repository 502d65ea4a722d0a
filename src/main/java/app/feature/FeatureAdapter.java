package app.feature;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdetix.incubator.skeleton.features.FeatureItemModel;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder> {
    /**
     * May stay null; clicks are then ignored.
     */
    public OnItemClickListener listener;
    public final List<FeatureItemModel> items;

    public interface OnItemClickListener {
        void onItemClick(int position, FeatureItemModel item);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public FeatureAdapter(List<FeatureItemModel> list) {
        super();
        Intrinsics.checkParameterIsNotNull(list, "list");
        // Kept by reference, not copied: later changes to the caller's list change getItemCount
        // and the item a click resolves to.
        this.items = list;
    }

    public final class FeatureViewHolder extends RecyclerView.ViewHolder {
        public FeatureViewHolder(TextView itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }
}
