package app.recycler;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter with one row type, so rows are created without a view type.
 */
public abstract class RecyclerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    public abstract RecyclerViewHolder onCreateViewHolder(ViewGroup parent);

    @Override
    public final RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(parent);
    }
}
