/*
 * Supplies a fixed set of two pages for a RecyclerView-backed pager, each inflated from its own
 * layout. Because the view type equals the position, onCreateViewHolder picks layouts[position],
 * and every bind hands the page index and root view to OnPageLoadedListener so the caller can wire
 * up that page's controls.
 */
package com.veldevio.ipcam.preview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.veldevio.ipcam.R;

/**
 *
 * 底栏弹出式Menu的Adapter，只有一个ViewHolder，数目固定为2
 */

public class MenuPagerAdapter extends RecyclerView.Adapter<MenuPagerAdapter.MenuPageViewHolder> {
    private final int[] layouts = new int[]{
            R.layout.layout_controls_page,
            R.layout.layout_press_to_talk_page
    };

    private OnPageLoadedListener onPageLoadedListener;

    public MenuPagerAdapter(OnPageLoadedListener listener) {
        this.onPageLoadedListener = listener;
    }

    @Override
    public MenuPageViewHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType and equals the position, so it indexes layouts
        // directly.
        android.view.View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
        return new MenuPageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuPageViewHolder holder, int position) {
        // Runs on every bind, so the listener can receive the same page more than once.
        if (onPageLoadedListener != null) {
            onPageLoadedListener.onPageLoaded(position, holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return layouts.length;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public interface OnPageLoadedListener {
        void onPageLoaded(int pageIndex, android.view.View pageView);
    }

    static class MenuPageViewHolder extends RecyclerView.ViewHolder {
        public MenuPageViewHolder(android.view.View itemView) {
            super(itemView);
        }
    }
}
