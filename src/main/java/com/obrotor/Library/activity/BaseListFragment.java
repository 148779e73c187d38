/*
 * Paged list screen built on BaseFragment. On the first init it finds the refresh layout and
 * RecyclerView, attaches the subclass adapter and an optional divider, wires pull-down to reload
 * page 1 and pull-up to load the next page, then requests the first data. Subclasses call onLoad
 * with each page's item count to stop the refresh spinner and switch pull-up on or off.
 */
package com.obrotor.Library.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obrotor.Library.widget.Divider;
import com.obrotor.Library.widget.refreshlayout.RefreshLayout;
import com.obrotor.Library.widget.refreshlayout.RefreshLayoutDirection;
import com.simga.simgalibrary.R;

public abstract class BaseListFragment extends BaseFragment {

    /**
     * Pages count from 1: pull-down resets this to 1, and pull-up raises it before loading.
     */
    protected int page = 1;
    protected RecyclerView listView;

    protected RefreshLayout refreshLayout;

    /**
     * BaseFragment calls init on every onActivityCreated while keeping the same root, so this flag
     * makes the adapter, divider and listener be set up only once.
     */
    protected boolean mIsCreate;

    @Override
    protected int getViewId() {
        return R.layout.fragment_base_list;
    }

    protected boolean isAddItemDecoration(){
        return true;
    };
    @Override
    protected void init(Bundle savedInstanceState) {

        if(!mIsCreate) {
            refreshLayout = mRootView.findViewById(R.id.ref_layout);

            listView = mRootView.findViewById(R.id.list);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
            listView.setLayoutManager(layoutManager);
            listView.setHasFixedSize(true);
            listView.setAdapter(getAdapter());
            if(isAddItemDecoration()) {
                listView.addItemDecoration(new Divider(mContext));
            }
            refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
                @Override
                public void onPullDownToRefresh() {
                    page = 1;
                    loadPageData(page);
                }

                @Override
                public void onPullUpToRefresh() {
                    // Raised before loading, so on page 1 a pull-up asks loadPageData for page 2.
                    page++;
                    loadPageData(page);
                }
            });
            // The first load goes through getDataRequest, not loadPageData(1).
            getDataRequest();
            mIsCreate=true;
        }
    }

    /**
     * Returns early when init has not run yet. A page with fewer than 10 items is treated as the
     * last, so only pull-down stays on: 7 gives TOP, while 10 or more gives BOTH.
     */
    protected void onLoad(int pageCount) {
        if(refreshLayout==null){
            return;
        }
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        if (pageCount < 10) {
            refreshLayout.setDirection(RefreshLayoutDirection.TOP);
        } else {
            refreshLayout.setDirection(RefreshLayoutDirection.BOTH);
        }
    }

    public abstract RecyclerView.Adapter getAdapter();

    /**
     * 获取数据源
     */

    public abstract void getDataRequest();

    /**
     * 分页加载数据
     *
     * @param page
     */
    public abstract void loadPageData(int page);
}
