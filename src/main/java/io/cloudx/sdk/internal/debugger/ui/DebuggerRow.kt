package io.cloudx.sdk.internal.debugger.ui

/** One row of a debugger list: a section header or a titled value. */
sealed class DebuggerRow {

    data class Section(val title: String) : DebuggerRow()

    /** A value row; [status] adds its icon, [onClick] makes the row clickable (with a chevron). */
    data class Detail(
        val title: String,
        val value: String?,
        val status: Status? = null,
        val onClick: (() -> Unit)? = null,
    ) : DebuggerRow()

    enum class Status { Ok, Warning, Error }
}
