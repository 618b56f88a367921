/*
 * Inflates f_tab_top_layout afresh on every onCreateView and passes it to initView, whose body is
 * empty, so the fragment keeps only the last inflated root view.
 */
package com.xm.halo.activity.user.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.xm.halo.R;

public class MessageTopFragment extends Fragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.f_tab_top_layout,container,false);
        initView(rootView);
        return rootView;
    }

    private void initView(View view) {
    }
}
