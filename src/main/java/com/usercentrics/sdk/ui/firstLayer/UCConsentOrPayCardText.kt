/*
 * Holds nullable title, message and price strings; price may be left out and then defaults to
 * null.
 */
package com.usercentrics.sdk.ui.firstLayer

internal data class UCConsentOrPayCardText(
    val title: String?,
    val message: String?,
    val price: String? = null
)
