package com.evtalor.tv.media;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * nameField and inputField share a type, so swapping them still compiles. Keep constructor and
 * call order in step.
 */
public final class MediaBrowserSourceClickListener implements View.OnClickListener {
    public final EditText nameField;
    public final MediaBrowserFragment fragment;
    public final EditText inputField;
    public final AlertDialog builder;
    public final kotlin.jvm.functions.Function0 state;

    public MediaBrowserSourceClickListener(kotlin.jvm.functions.Function0 state, EditText nameField, EditText inputField, MediaBrowserFragment fragment, AlertDialog builder) {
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
