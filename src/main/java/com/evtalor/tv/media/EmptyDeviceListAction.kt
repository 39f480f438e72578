/*
 * Defines a shared no-op lambda for places that need a callback.
 */
package com.evtalor.tv.media

internal val EmptyDeviceListAction = {}
