/*
 * Base class for menu-style fragments. It refreshes the fragment shortly after it resumes, and
 * only when the host activity allows it. Calls to scheduleRefresh within 200 ms of each other
 * collapse into one RefreshTask run on the fragment's view. That task asks the activity, which
 * must implement RefreshHost, before it calls the subclass's refresh(). MenuAdapter is an empty
 * default list adapter: subclasses override its counts and items, and it recycles an icon-and-text
 * row.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;

public abstract class BaseMenuFragment extends BannerFragment
{
    public interface RefreshHost
    {
        boolean canRefresh(BaseMenuFragment fragment);
    }

    /**
     * Static, so it is shared by every instance: it holds the id of whichever fragment last opened
     * a context menu.
     */
    static int contextMenuId;
    RefreshTask refreshTask = new RefreshTask();

    void scheduleRefresh()
    {
        if (getView() == null)
            return;
        // Removing the pending task first restarts the 200 ms delay, so a burst of calls leads to
        // a single refresh.
        getView().removeCallbacks(refreshTask);
        getView().postDelayed(refreshTask, 200);
    }

    protected abstract void refresh();

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        contextMenuId = getId();
    }

    @Override
    public void onPause()
    {
        // Drops any pending refresh so that refresh() does not run while the fragment is paused;
        // onResume schedules a new one.
        getView().removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        scheduleRefresh();
    }

    class RefreshTask implements Runnable
    {

        @Override
        public void run()
        {
            // The cast throws ClassCastException unless the hosting activity implements
            // RefreshHost; a null activity, as after detach, simply skips the refresh.
            RefreshHost refreshHost = (RefreshHost)getActivity();
            if (refreshHost == null)
                return;
            if (refreshHost.canRefresh(BaseMenuFragment.this))
                refresh();
        }
    }

    static class MenuAdapter extends BaseAdapter implements ListAdapter
    {
        private boolean dividerVisible = false;
        private boolean iconVisible = false;
        int selectedPosition = -1;

        /**
         * Redraws the list only when the selection really changes; -1 means nothing is selected.
         */
        void setSelectedPosition(int position)
        {
            if (selectedPosition == position)
                return;
            selectedPosition = position;
            notifyDataSetChanged();
        }

        /**
         * Hook called with the row position and the clicked icon view when a row's icon is tapped;
         * empty by default.
         */
        public void bindItem(int position, View v)
        {
        }

        public boolean areAllItemsEnabled()
        {
            return true;
        }

        public int getCount()
        {
            return 0;
        }

        public Object getItem(int position)
        {
            return null;
        }

        /**
         * Ids equal positions, which is what hasStableIds below reports as stable.
         */
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Inflates a new row only when no recycled view is supplied; a recycled row keeps its
            // layout and is reused.
            if (convertView == null)
                convertView = View.inflate(parent.getContext(), R.layout.icon_text_list_item, null);
            ImageView v = convertView.findViewById(R.id.menu_icon);
            if (v != null)
            {
                // A new listener is set on every bind, so a recycled row's icon always reports the
                // current position rather than the one it was first built for.
                v.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            bindItem(position, v);
                        }
                    });
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isEmpty()
        {
            return getCount() == 0;
        }

        @Override
        public boolean isEnabled(int arg0)
        {
            return true;
        }
    }
}
