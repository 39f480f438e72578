package com.evtalor.tv

import org.junit.Assert.assertEquals
import org.junit.Test

/** Every id that AppResources names must be the id aapt gave the same resource in R. */
class AppResourcesTest {
    @Test
    fun everyAppResourcesIdMatchesR() {
        var compared = 0
        for (type in AppResources::class.java.declaredClasses) {
            val rType = Class.forName("com.evtalor.tv.R\$" + type.simpleName)
            for (field in type.declaredFields) {
                if (!java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
                val expected = field.getInt(null)
                assertEquals("${type.simpleName}.${field.name}", expected, rType.getField(field.name).getInt(null))
                compared++
            }
        }
        assertEquals(754, compared)
    }
}
