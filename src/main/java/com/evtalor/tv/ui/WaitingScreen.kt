/*
 * A ConstraintLayout that inflates the waiting-screen layout into itself when built and shows the
 * device name that NetworkUtils reports for its context.
 */
package com.evtalor.tv.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evtalor.tv.R
import com.evtalor.tv.util.NetworkUtils

class WaitingScreen @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.screen_waiting, this, true)

        // This must run after inflation, because the TextView exists only once the layout is
        // attached.
        populateDeviceName()
    }

    private fun populateDeviceName() {
        val deviceName = NetworkUtils.getDeviceName(context)
        findViewById<TextView>(R.id.text_device_name).text = deviceName
    }
}
