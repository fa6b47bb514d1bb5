/*
 * Checks that each of the three data requests returns its own method name and that constructing
 * one with an empty value throws IllegalArgumentException.
 */
package com.appsflyer.pluginbridge.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RequestModelsTest {
    @Test
    fun eachRequestNamesItsMethodAndRefusesAnEmptyValue() {
        assertEquals("setAndroidIdData", SetAndroidIdDataRequest("a1").getMethodName())
        assertEquals("setImeiData", SetImeiDataRequest("490154203237518").getMethodName())
        assertEquals("setOaidData", SetOaidDataRequest("oaid").getMethodName())
        assertThrows(IllegalArgumentException::class.java) { SetAndroidIdDataRequest("") }
        assertThrows(IllegalArgumentException::class.java) { SetImeiDataRequest("") }
        assertThrows(IllegalArgumentException::class.java) { SetOaidDataRequest("") }
    }
}
