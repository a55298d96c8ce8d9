package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * RecyclerViewAdapter for single type with header support
 * @param <VH> item view holder
 */
public abstract class HeaderRecyclerAdapter<VH extends RecyclerView.ViewHolder>
        extends BaseClickAdapter<VH> {

    public interface OnHeaderClickListener {
        void onHeaderClick();
    }

    private OnHeaderClickListener headerClickListener ;
    private boolean headerVisible = false;
    private boolean headerEnabled = true;
    private int headerLayoutId;
    private View headerView;

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        headerVisible = true;
        notifyDataSetChanged();
    }

    public void setHeaderEnabled(boolean enabled) {
        this.headerEnabled = enabled;
    }

    // ======================= Header Support ===================================

    public void setOnHeaderClickListener(OnHeaderClickListener l) {
        this.headerClickListener = l;
    }

    // ======================= Implement/Override ===============================

    /**
     * Get total data count
     * @return total data count
     */
    public abstract int getDataCount();

    /**
     * Get data item view type
     */
    public abstract int getDataItemViewType(int index);

    /**
     * Abstract create data item view holder
     * @param parent parent view group
     * @param viewType view type
     * @return item view holder
     */
    public abstract VH createDataViewHolder(ViewGroup parent, int viewType);

    /**
     * Abstract bind data item view holder
     * @param holder view holder
     * @param index data index
     */
    public abstract void bindDataViewHolder(VH holder, int index);


    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // 433 marks the header row; with the header disabled a 433 type is handed to
        // createDataViewHolder instead.
        if (viewType == 433 && headerEnabled) { // header view holder
            // Falls back to headerLayoutId only when no view was set; headerLayoutId is never
            // assigned here, so it stays 0 unless set elsewhere.
            if (headerView == null)
                headerView = LayoutInflater.from(parent.getContext()).inflate(headerLayoutId, parent, false);
            // The header holder is cast to VH, so subclasses receive it in bindDataViewHolder only
            // if the position checks below let it through.
            return (VH)new HeaderViewHolder(headerView);
        } else { // item view holder
            return createDataViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // The header row binds nothing; with headerView null, position 0 goes to the data binder.
        if (position < 1 && headerView != null) {
            return;
        }
        // Data index is position minus one while a header view exists, e.g. position 3 binds data
        // index 2.
        bindDataViewHolder(holder, position - (headerView == null ? 0 : 1));
    }

    @Override
    public int getItemCount() {
        // One extra row is counted only when headerView is non-null, not when headerVisible alone
        // is set.
        return getDataCount() + (headerView != null ? 1:0);
    }

    @Override
    public int getItemViewType(int position) {
        // header type
        if (position == 0 && headerVisible) {
            // headerVisible gates the type but headerView gates the offset, so both must change
            // together to keep positions aligned.
            return 433;
        }

        return getDataItemViewType(position - (headerView != null ? 1:0));
    }


    @Override
    protected void onItemClick(int index, View view) {
        // Converts adapter position to data index with the same offset used in binding.
        super.onItemClick(index - (headerView != null ? 1:0), view);
    }

    /**
     * Holder for the header row; its click goes to the header listener, not the item listener.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        public HeaderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (headerClickListener != null) {
                headerClickListener.onHeaderClick();
            }
        }
    }

}
