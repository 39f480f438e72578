package com.evtalor.tv.media;

import android.view.View;
import android.widget.EditText;

import g.k_2;

/**
 * nameField and inputField share a type, so swapping them still compiles. Keep constructor and
 * call order in step.
 */
public final class MediaBrowserSourceClickListener implements View.OnClickListener {
    public final EditText nameField;
    public final MediaBrowserFragment fragment;
    public final EditText inputField;
    public final k_2 builder;
    public final T2.a_2 state;

    public MediaBrowserSourceClickListener(T2.a_2 state, EditText nameField, EditText inputField, MediaBrowserFragment fragment, k_2 builder) {
        this.nameField = nameField;
        this.fragment = fragment;
        this.inputField = inputField;
        this.builder = builder;
        this.state = state;
    }

    @Override
    public final void onClick(View view) {
        MediaBrowserFragment.onPasswordSubmitClick(this.nameField, this.fragment, this.inputField, this.builder, this.state, view);
    }
}
