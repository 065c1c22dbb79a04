package common.recycler.adapter.base;

import android.view.View;

/**
 * Item click callback of BaseAdapter lists.
 */
public interface ItemClickListener<T> {
    void onItemClick(View view, int position, T item);
}
