/*
 * A BaseAdapter for a list whose rows share one layout and one holder class. getView inflates a
 * row only when the list offers no recycled view. It then creates a holder by reflection, lets the
 * holder find its views, and stores the holder as the view's tag. A recycled view brings its
 * holder back through that tag. Either way, the holder is then bound to the row's item.
 */
package cn.m4399.operate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.lang.reflect.Constructor;
import java.util.List;

/**
 * The adapter of a list or grid whose rows all have one layout and one {@link BaseItemHolder}
 * class: each new row view gets a holder, each use of a row binds its item.
 *
 * @param <T> the item type
 */
public class ItemAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<T> items;
    /**
     * Needs a no-argument constructor, which newHolder looks up at every inflation.
     */
    private final Class<? extends BaseItemHolder<T>> holderClass;
    private final int layout;

    /**
     * @param view   the list or grid it feeds
     * @param items  kept, not copied: after a change call {@link #notifyDataSetChanged()}
     * @param layout the row's layout
     */
    public ItemAdapter(AbsListView view, List<T> items, Class<? extends BaseItemHolder<T>> holderClass,
                       int layout) {
        // The inflater comes from the list's context, so rows are inflated with that context's
        // theme.
        this.inflater = LayoutInflater.from(view.getContext());
        this.items = items;
        this.holderClass = holderClass;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseItemHolder<T> holder;
        if (convertView == null) {
            // attachToRoot is false because the list attaches the row itself; parent still
            // supplies the row's layout params.
            convertView = inflater.inflate(layout, parent, false);
            holder = newHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            // Relies on the recycled view having been made by this adapter, so that its tag is a
            // holder.
            holder = (BaseItemHolder<T>) convertView.getTag();
        }
        // Runs for new and recycled rows alike, so bind must set every view it touches, or a
        // recycled row shows the previous item's state.
        holder.bind(position, getItem(position));
        return convertView;
    }

    /**
     * Holder classes are often private nested classes: their constructor is made accessible.
     */
    private BaseItemHolder<T> newHolder() {
        try {
            Constructor<? extends BaseItemHolder<T>> constructor = holderClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            // A missing no-argument constructor, or one that throws, becomes an
            // IllegalStateException during layout.
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't make a " + holderClass.getName(), e);
        }
    }
}
