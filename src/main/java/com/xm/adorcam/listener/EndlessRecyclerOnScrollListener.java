/*
 * Calls onLoadMore when scrolling stops with the last item fully in view, but only if the most
 * recent scroll moved toward the end of the list. onScrolled records the direction of each scroll
 * step, and onScrollStateChanged reads it once the list goes idle.
 */
package com.xm.adorcam.listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView.OnScrollListener
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener{
    /**
     * Reflects only the last onScrolled call, so a final small step back toward the top clears it
     * and suppresses loading.
     */
    private boolean isSlidingUpward = false;

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // The list must use a LinearLayoutManager; any other layout manager makes this cast throw.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // 当不滚动时
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // 获取最后一个完全显示的ItemPosition
            int lastVisibleItem = manager.findLastCompletelyVisibleItemPosition();
            // With an empty list the last-visible lookup gives -1 and this gives 0, so the check
            // compares -1 with -1 and still passes when the last scroll had dy > 0.
            int totalItemCount = manager.getItemCount();

            // 判断是否滚动到底部，并且是向上滚动
            if (lastVisibleItem == (totalItemCount - 1) && isSlidingUpward) {
                //加载更多功能的代码
                onLoadMore();
            }
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // A positive dy means the content moved up, so the user scrolled toward the end of the
        // list; zero or negative clears the flag.
        isSlidingUpward = dy > 0;
    }

    /**
     * 加载更多回调
     */
    public abstract void onLoadMore();

}
