package com.drarivex.shared.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base fragment of the main screen's tabs. Its view is the layout named by getLayoutId().
 */
public abstract class TabFragment extends Fragment {

    /**
     * @return the id of the layout this fragment shows
     */
    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }
}
