/*
 * Gives Media3 a new RoutingDataSource on each createDataSource call, built on the application
 * context rather than on the context passed in.
 */
package com.evtalor.tv.media

import android.content.Context
import androidx.media3.datasource.DataSource

class MediaDataSourceFactory(context: Context) : DataSource.Factory {
    private val appContext = context.applicationContext

    override fun createDataSource(): DataSource = RoutingDataSource(appContext)
}
