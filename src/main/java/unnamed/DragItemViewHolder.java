package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A row that DragRecyclerView can pick up and move.
 */
public class DragItemViewHolder extends RecyclerView.ViewHolder {
    public DragItemViewHolder(View itemView) {
        super(itemView);
    }
}
