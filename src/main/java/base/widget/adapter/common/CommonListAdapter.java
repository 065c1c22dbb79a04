/*
 * Binds a list of items to rows of a single layout. getView gets a recycled or newly inflated
 * CommonViewHolder for the row, passes it with that position's item to the subclass's convert, and
 * returns the holder's root view. The list is kept by reference, so the adapter always reads its
 * current contents.
 */
package base.widget.adapter.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over one row layout: subclasses fill a row in convert through a CommonViewHolder.
 */
public abstract class CommonListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected List<T> items;
	protected int layoutId;

	public CommonListAdapter(Context context, List<T> items, int layoutId) {
		this.context = context;
		this.items = items;
		this.layoutId = layoutId;
	}

	public abstract void convert(CommonViewHolder helper, int position, T item);

	@Override
	public int getCount() {
		// A null list counts as empty, so no row is requested and getItem is not reached.
		return items == null ? 0 : items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row brings its holder back through the view's tag; only a new row is
		// inflated.
		CommonViewHolder helper = CommonViewHolder.get(context, convertView, parent, layoutId);
		convert(helper, position, getItem(position));
		return helper.getConvertView();
	}
}
