/*
 * Holds one inflated row view and caches its child views by id, so binding a recycled row skips
 * findViewById. The holder is stored as the row view's tag, and get reads it back when the list
 * recycles that row. Each setter returns the holder, so several calls can be chained in one
 * statement.
 */
package base.widget.adapter.common;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One row of a CommonListAdapter, keeping the looked-up child views of its layout.
 */
public class CommonViewHolder {

	private final SparseArray<View> views = new SparseArray<View>();
	private final View convertView;

	private CommonViewHolder(Context context, ViewGroup parent, int layoutId) {
		// Passing false for attachToRoot lets the list add the row itself; parent only supplies
		// the layout params.
		convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		convertView.setTag(this);
	}

	public static CommonViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
		if (convertView == null) {
			return new CommonViewHolder(context, parent, layoutId);
		}
		// Assumes convertView was inflated here with the same layout; a tag of another type makes
		// this cast throw.
		return (CommonViewHolder) convertView.getTag();
	}

	public View getConvertView() {
		return convertView;
	}

	@SuppressWarnings("unchecked")
	public <V extends View> V getView(int viewId) {
		View view = views.get(viewId);
		// The first lookup of an id searches the row's view tree. An id absent from the layout
		// stores null, so it is searched again on every call.
		if (view == null) {
			view = convertView.findViewById(viewId);
			views.put(viewId, view);
		}
		// The cast is unchecked: the type the caller assigns to must match the child's real class,
		// or a ClassCastException is thrown at the assignment.
		return (V) view;
	}

	public CommonViewHolder setText(int viewId, CharSequence text) {
		TextView view = getView(viewId);
		view.setText(text);
		return this;
	}

	public CommonViewHolder setVisibility(int viewId, int visibility) {
		getView(viewId).setVisibility(visibility);
		return this;
	}

	public CommonViewHolder setVisible(int viewId, boolean visible) {
		// false maps to GONE rather than INVISIBLE, so the hidden child also gives up its space.
		return setVisibility(viewId, visible ? View.VISIBLE : View.GONE);
	}

	public CommonViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	public CommonViewHolder setImageUrl(int viewId, String url) {
		ImageView view = getView(viewId);
		ImageLoader.getInstance().displayImage(url, view);
		return this;
	}

	public CommonViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
		getView(viewId).setOnClickListener(listener);
		return this;
	}
}
