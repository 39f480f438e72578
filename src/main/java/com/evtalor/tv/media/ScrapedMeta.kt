/*
 * Holds scraped metadata for one title. The year and poster path may be absent.
 */
package com.evtalor.tv.media

data class ScrapedMeta(
    val title: String,
    val year: String?,
    val overview: String,
    val posterPath: String?,
    val rating: Double,
)
