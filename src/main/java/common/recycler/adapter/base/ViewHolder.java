/*
 * Wraps one RecyclerView row for BaseAdapter's onBindItem. Child views are looked up with
 * findViewById on every call and are not cached. The image helpers load through the shared
 * ImageLoader, which must already be initialised.
 */
package common.recycler.adapter.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * RecyclerView holder with view lookups by id.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    public View getItemView() {
        return itemView;
    }

    public View getView(int viewId) {
        return itemView.findViewById(viewId);
    }

    /**
     * The id must belong to a TextView in this row; otherwise the cast fails or getView returns
     * null.
     */
    public void setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
    }

    public void setLocalImage(int viewId, String path) {
        ImageLoader.getInstance().displayImage("file://" + path, (ImageView) getView(viewId));
    }

    public void setImageUrl(int viewId, String url) {
        ImageLoader.getInstance().displayImage(url, (ImageView) getView(viewId));
    }

    public void setOnClickListener(View.OnClickListener listener) {
        // The listener goes on the whole row, not on one child.
        itemView.setOnClickListener(listener);
    }
}
