/*
 * Spinner listener for WebDAV presets. When a preset is chosen, it puts that preset's URL template
 * into the URL field and shows its tip as a long toast. Either step is skipped when the preset has
 * no value for it.
 */
package com.evtalor.tv.media

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Toast

internal class WebDavPresetItemSelectedListener(
    private val presets: List<MediaBrowserFragment.WebDavPreset>,
    private val url: EditText,
    private val fragment: MediaBrowserFragment
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val preset = presets[position]
        preset.urlTemplate?.let(url::setText)
        preset.tip?.let { Toast.makeText(fragment.requireContext(), it, Toast.LENGTH_LONG).show() }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
