/*
 * Holds the item list and the layout ids. RecyclerView calls getItemViewType, which delegates to
 * getItemType; it then inflates the layout at that index into a ViewHolder and passes each item to
 * the subclass's onBindItem. The list is kept as given, not copied. Changes made through addItem
 * and addItems notify the view; any other change to the list needs a notify call by whoever makes
 * it.
 */
package common.recycler.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over a list. The view type returned by getItemType is the index of the
 * layout in layoutIds.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<ViewHolder> {
    protected Context context;
    protected List<T> data;
    /**
     * Every value getItemType returns must be an index into this array. For example, type 2 with
     * only two layouts throws ArrayIndexOutOfBoundsException in onCreateViewHolder.
     */
    private int[] layoutIds;

    public BaseAdapter(Context context, List<T> data, int... layoutIds) {
        this.context = context;
        this.data = data;
        this.layoutIds = layoutIds;
    }

    /**
     * The default 0 selects the first layout; subclasses with several layouts override this.
     */
    public int getItemType(int position, T item) {
        return 0;
    }

    protected abstract void onBindItem(ViewHolder holder, int position, T item);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With attachToRoot false, RecyclerView adds the view itself, while parent still supplies
        // the layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutIds[viewType], parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        onBindItem(holder, position, data.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(position, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void addItem(T item) {
        data.add(item);
        // The item is appended, so its position after the add is size - 1.
        notifyItemInserted(data.size() - 1);
    }

    public void addItems(List<T> items) {
        data.addAll(items);
        // addAll may insert any number of rows at once, so the whole list is refreshed.
        notifyDataSetChanged();
    }
}
