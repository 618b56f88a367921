/*
 * Turns fragment lifecycle and show/hide changes into visibility callbacks for subclasses.
 * onFragmentCreate fires on first becoming visible, onFragmentResume and onFragmentPause fire as
 * visibility flips, and onFragmentDestroy fires when the view goes. onViewCreated,
 * onHiddenChanged, onResume and onPause all pass through dispatchUserVisibleHint, which keeps
 * currentVisibleState and mIsFirstVisible so a repeated signal of the same state is dropped. The
 * first show fires only onFragmentCreate; a later true signal is what fires onFragmentResume.
 */
package com.xm.adorcam.activity.view.play;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.xm.adorcam.utils.AppLog;

/**
 * 功能描述：懒加载Fragment基类，根据可见状态分发创建、恢复、暂停和销毁回调
 */
public abstract class MvvmLazyFragment  extends Fragment {
    protected String mFragmentTag;
    protected View rootView = null;
    /**
     * Whether onFragmentResume was the last of resume and pause dispatched; the first-show path
     * leaves it false.
     */
    protected boolean currentVisibleState = false;
    /**
     * True until onFragmentCreate runs, and set back to true when the view is destroyed so a
     * rebuilt view gets onFragmentCreate again.
     */
    protected boolean mIsFirstVisible = true;
    private boolean isShowedContent = false;
    
    protected abstract int getLayoutId();
    protected abstract void initParams();
    protected abstract void onFragmentCreate();
    protected abstract void onFragmentPause();
    protected abstract void onFragmentResume();
    protected abstract void onFragmentDestroy();
    
    public MvvmLazyFragment() {
        mFragmentTag = getClass().getSimpleName();
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initParams();
    }
    
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(mFragmentTag + " : onCreateView State = " + getLifecycle().getCurrentState());
        // The inflated view is kept in rootView and reused if onCreateView runs again on this
        // instance.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), container, false);
        }
        return rootView;
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // While onViewCreated runs the lifecycle is CREATED, so a fragment that is not hidden gets
        // onFragmentCreate here as its view is built.
        if (!isHidden() && mIsFirstVisible && getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
            dispatchUserVisibleHint(true);
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            dispatchUserVisibleHint(false);
        } else {
            dispatchUserVisibleHint(true);
            // A first show after onResume has run gets its resume here, as onResume won't run again.
            if (!currentVisibleState && isResumed()) {
                dispatchUserVisibleHint(true);
            }
        }
    }
    
    private void dispatchUserVisibleHint(boolean currentVisibleState) {
        if (mIsFirstVisible && currentVisibleState) {
            mIsFirstVisible = false;
            onFragmentCreate();
        } else {
            if (this.currentVisibleState == currentVisibleState) {
                return;
            }
            
            this.currentVisibleState = currentVisibleState;
            if (currentVisibleState) {
                onFragmentResume();
            } else {
               onFragmentPause();
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // While onResume runs the AndroidX lifecycle still reports STARTED, since ON_RESUME is
        // dispatched after it; after the first dispatch in onViewCreated, this call is what sends
        // onFragmentResume.
        if (!isHidden() && !currentVisibleState && getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
            dispatchUserVisibleHint(true);
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The lifecycle is already back at STARTED here because ON_PAUSE is dispatched before
        // onPause; only a fragment marked visible gets onFragmentPause.
        if (currentVisibleState && getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
            dispatchUserVisibleHint(false);
        }
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onFragmentDestroy runs only if onFragmentCreate ran for this view.
        if (!mIsFirstVisible) {
            mIsFirstVisible = true;
            onFragmentDestroy();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
