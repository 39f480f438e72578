/*
 * Carries the same six references as the IPTV dialog's show listener. On a view click, it hands
 * them with the clicked view to MediaBrowserFragment.onAddIptvSaveClicked.
 */
package com.evtalor.tv.media;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

public final class IptvPlaylistClickListener implements View.OnClickListener {
    public final MediaBrowserFragment fragment;
    public final AlertDialog builder;
    public final EditText nameField;
    public final EditText pathField;
    public final RadioGroup group;
    public final IptvPlaylist playlist;

    public IptvPlaylistClickListener(EditText nameField, EditText pathField, RadioGroup group, IptvPlaylist playlist, MediaBrowserFragment fragment, AlertDialog builder) {
        this.fragment = fragment;
        this.builder = builder;
        this.nameField = nameField;
        this.pathField = pathField;
        this.group = group;
        this.playlist = playlist;
    }

    @Override
    public final void onClick(View view) {
        // This call puts fragment and builder first, while the constructor takes them last; keep
        // the two in step when changing either.
        MediaBrowserFragment.onAddIptvSaveClicked(this.fragment, this.builder, this.nameField, this.pathField, this.group, this.playlist, view);
    }
}
