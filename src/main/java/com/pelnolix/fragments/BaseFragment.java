/*
 * Base class for fragments that report events to their host activity through FragmentListener.
 * onAttach casts the host to that interface and fails at once with a ClassCastException if it does
 * not implement it, and onDetach clears the reference again. A subclass builds its own view in
 * rootView and may set toolbar, which onResume then installs as the support action bar with its
 * default title hidden.
 */
package com.pelnolix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class BaseFragment extends Fragment {
    /**
     * 返回是否需要处理Back事件的布尔值
     */
    public boolean isBackEnabled() {
        // Subclasses that want to handle Back override this to return true.
        return false;
    }

    /**
     * 定义Fragment监听接口
     */
    public interface FragmentListener {
        /**
         * 当Fragment内发生事件时用于和Activity交互
         *
         * @param eventName 事件名字
         * @param args      参数
         */
        void onEvent(String eventName, Object... args);
    }

    /**
     * Set in onAttach and cleared in onDetach, so callers must check for null.
     */
    protected BaseFragment.FragmentListener listener = null;
    /**
     * Subclasses keep their inflated layout here.
     */
    protected View rootView = null;
    protected Toolbar toolbar;
    protected TextView titleView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message that names the host activity.
            listener = (FragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
            + " must implement FragmentListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the host deliver options menu callbacks to this fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference once detached.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires an AppCompatActivity host; the title is hidden so the layout's own title can
        // show.
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}
