/*
 * Gives RecyclerView adapters one shared item click listener. View holders call onItemClick with a
 * position and a view, and the call is dropped while no listener is set.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseClickAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int index, View view);
    }

    /**
     * Set item click listener
     */
    public void setOnItemClickListener(OnItemClickListener l) {
        // Replaces any earlier listener; only one is kept at a time.
        itemClickListener = l;
    }

    protected void onItemClick(int index, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemClick(index, view);
        }
    }
}
