/*
 * Makes the list's rows draggable up and down by long press, through an ItemTouchHelper attached
 * in the constructor. A drag starts only while the adapter is a SongListAdapter that reports drag
 * as enabled, and each step of a drag is passed to its moveItem with the two adapter positions.
 */
package media.music.mp3player.musicplayer.custom.dragrecyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;

import unnamed.SongListAdapter;

/**
 * A list whose rows are moved by dragging, through its ItemTouchHelper, while the adapter allows
 * it.
 */
public class DragRecyclerView extends RecyclerView {
    private final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            // Only vertical drag is allowed and no swipe direction, so onSwiped is never reached.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Checked at each long press, so the adapter can switch dragging on and off at any
            // time.
            return getAdapter() instanceof SongListAdapter && ((SongListAdapter) getAdapter()).isDragEnabled();
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder from, ViewHolder to) {
            ((SongListAdapter) getAdapter()).moveItem(from.getAdapterPosition(), to.getAdapterPosition());
            // Returning true tells the helper the move was done, so it goes on with the drag from
            // the new position.
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
        }
    });

    public DragRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemTouchHelper.attachToRecyclerView(this);
    }

    /**
     * ItemTouchHelper.startDrag on this helper begins a drag without the long press.
     */
    public ItemTouchHelper getItemTouchHelper() {
        return itemTouchHelper;
    }
}
