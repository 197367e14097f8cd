package com.dravatec.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list adapter that works like ArrayAdapter, except that the search filter is supplied by the
 * subclass: it extends ArrayFilter and decides per item whether the item matches. Each subclass
 * builds its own rows in getView.
 *
 * Two lists are kept. The original list holds every item; the filtered view holds the items the
 * last filter run kept, and is what getCount, getItem and getPosition read. Until a filter has run
 * the view is the whole original list. add, addAll and clear change both lists and notify, so
 * after a reload the caller filters again to apply the search text to the new items.
 */
public abstract class MitiArrayAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Guards the original list, which the filter copies on its worker thread.
     */
    private final Object mLock = new Object();

    private final Context mContext;

    /**
     * Every item, in the order added. The list given to the constructor is used as is.
     */
    private final List<T> mOriginalObjects;

    /**
     * The items shown. Null until the first filter run, which means every original item is shown.
     */
    private List<T> mFilteredObjects;

    /**
     * Created by the subclass in getFilter on first use.
     */
    protected ArrayFilter mFilter;

    public MitiArrayAdapter(Context context, int resource) {
        this(context, resource, new ArrayList<T>());
    }

    /**
     * The row layout (resource) is the subclass's own to inflate.
     */
    public MitiArrayAdapter(Context context, int resource, List<T> objects) {
        mContext = context;
        mOriginalObjects = objects;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * A null item is allowed; some lists use it as a section header.
     */
    public void add(T object) {
        synchronized (mLock) {
            mOriginalObjects.add(object);
        }
        if (mFilteredObjects != null) {
            mFilteredObjects.add(object);
        }
        notifyDataSetChanged();
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            mOriginalObjects.addAll(collection);
        }
        if (mFilteredObjects != null) {
            mFilteredObjects.addAll(collection);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        synchronized (mLock) {
            mOriginalObjects.clear();
        }
        if (mFilteredObjects != null) {
            mFilteredObjects.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * The list the adapter shows: the filtered view once a filter has run, else every item.
     */
    private List<T> shownObjects() {
        return mFilteredObjects != null ? mFilteredObjects : mOriginalObjects;
    }

    /**
     * Number of items in the filtered view.
     */
    @Override
    public int getCount() {
        return shownObjects().size();
    }

    /**
     * Item at a position of the filtered view.
     */
    @Override
    public T getItem(int position) {
        return shownObjects().get(position);
    }

    /**
     * Position of the item in the filtered view, or -1 when it is not there.
     */
    public int getPosition(T item) {
        return shownObjects().indexOf(item);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Number of items in the original list, whatever the filter hides.
     */
    public int getOriginalCount() {
        return mOriginalObjects.size();
    }

    /**
     * Item at a position of the original list, whatever the filter hides.
     */
    public T getOriginalItem(int position) {
        return mOriginalObjects.get(position);
    }

    /**
     * Subclasses that search create their ArrayFilter here; until then this is null.
     */
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Keeps the original items for which doesItemMatch is true, in their order, as the filtered
     * view, then notifies. Runs on a worker thread through filter(), or on the calling thread
     * through filterSynchronous.
     */
    public abstract class ArrayFilter extends Filter {

        /**
         * Works out once per filter run whatever doesItemMatch needs from the constraint (for
         * example the lower-cased text); the result is passed to doesItemMatch for every item.
         */
        public abstract Object cachedConstraintInfo(CharSequence constraint);

        /**
         * Says whether the item stays in the filtered view. Null items are passed in too.
         */
        public abstract boolean doesItemMatch(T item, CharSequence constraint, Object cachedConstraintInfo);

        /**
         * Filters on the calling thread and publishes the result before returning.
         */
        public void filterSynchronous(CharSequence constraint) {
            publishResults(constraint, performFiltering(constraint));
        }

        /**
         * A null constraint is treated as the empty text.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint == null) {
                constraint = "";
            }

            ArrayList<T> items;
            synchronized (mLock) {
                items = new ArrayList<T>(mOriginalObjects);
            }

            Object info = cachedConstraintInfo(constraint);
            ArrayList<T> matches = new ArrayList<T>();
            for (T item : items) {
                if (doesItemMatch(item, constraint, info)) {
                    matches.add(item);
                }
            }

            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mFilteredObjects = (List<T>) results.values;
            notifyDataSetChanged();
        }
    }
}
