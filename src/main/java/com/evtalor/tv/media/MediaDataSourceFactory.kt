package com.evtalor.tv.media

import android.content.Context
import l0.g_2
import l0.h

/**
 * Each call returns a new RoutingDataSource over the application context.
 */
class MediaDataSourceFactory(context: Context) : g_2 {
    /**
     * The application context avoids keeping the activity that built this factory alive.
     */
    private val appContext = context.applicationContext

    override fun createDataSource(): h = RoutingDataSource(appContext)
}
