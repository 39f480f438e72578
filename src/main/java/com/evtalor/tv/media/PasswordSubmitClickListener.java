/*
 * On a click, hands the two password fields, the fragment, the dialog and the follow-up Function0,
 * with the clicked view, to MediaBrowserFragment.onPasswordSubmitClick.
 */
package com.evtalor.tv.media;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

/**
 * first and second share a type, so swapping them still compiles. Keep constructor and
 * call order in step.
 */
public final class PasswordSubmitClickListener implements View.OnClickListener {
    public final EditText first;
    public final MediaBrowserFragment fragment;
    public final EditText second;
    public final AlertDialog builder;
    public final kotlin.jvm.functions.Function0 then;

    public PasswordSubmitClickListener(kotlin.jvm.functions.Function0 then, EditText first, EditText second, MediaBrowserFragment fragment, AlertDialog builder) {
        this.first = first;
        this.fragment = fragment;
        this.second = second;
        this.builder = builder;
        this.then = then;
    }

    @Override
    public final void onClick(View view) {
        // Here first leads and builder sits fourth, an order that matches neither this constructor
        // nor the show listener's call.
        MediaBrowserFragment.onPasswordSubmitClick(this.first, this.fragment, this.second, this.builder, this.then, view);
    }
}
