// Stand-in for the consent SDK's (com.usercentrics.sdk, not served by any registry here) GPP
// errors: a section that can't be encoded, a field that the section lacks or can't take the given
// value, and a section that isn't supported.
package com.usercentrics.gpp.core.errors

class GppEncodingError(message: String, cause: Throwable? = null) : Exception(message, cause)

class GppFieldError(message: String, cause: Throwable? = null) : Exception(message, cause)

class GppUnsupportedSectionError(message: String) : Exception(message)
