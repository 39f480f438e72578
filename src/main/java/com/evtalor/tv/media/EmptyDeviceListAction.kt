package com.evtalor.tv.media

/**
 * Does nothing when invoked.
 */
private val EmptyDeviceListAction = {}
