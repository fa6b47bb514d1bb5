/*
 * Turns a list of DebuggerRow values into ListView rows that are built in code rather than
 * inflated from layouts. Submitting a list replaces the old one and refreshes the view. getView
 * builds a bold header TextView for a section, or a four-child horizontal row for a detail, and
 * reuses a recycled view when its class matches. Headers and rows without a click handler are not
 * selectable. All sizes are given in dp and scaled by the display density.
 */
package io.cloudx.sdk.internal.debugger.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.cloudx.sdk.R

/** The rows of a debugger list: section headers and value rows with their status icons. */
class DebuggerListAdapter(private val context: Context) : BaseAdapter() {

    /**
     * Replaced whole by submit. Every position-based method reads it, so it must only change
     * together with notifyDataSetChanged.
     */
    private var rows: List<DebuggerRow> = emptyList()

    fun submit(rows: List<DebuggerRow>) {
        this.rows = rows
        notifyDataSetChanged()
    }

    override fun getCount(): Int = rows.size

    override fun getItem(position: Int): DebuggerRow = rows[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * There are two types: 0 is a section and 1 is a detail. This count and getItemViewType must
     * agree so that the ListView only hands getView a recycled view of the same type.
     */
    override fun getViewTypeCount(): Int = 2

    override fun getItemViewType(position: Int): Int = if (rows[position] is DebuggerRow.Section) 0 else 1

    override fun areAllItemsEnabled(): Boolean = false

    /**
     * Only a detail with an onClick is enabled, and a section never is. That is why
     * areAllItemsEnabled returns false.
     */
    override fun isEnabled(position: Int): Boolean = (rows[position] as? DebuggerRow.Detail)?.onClick != null

    /**
     * convertView is cast with as?, so a view of the wrong class becomes null and a fresh view is
     * built instead.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        when (val row = rows[position]) {
            is DebuggerRow.Section -> sectionView(convertView as? TextView, row)
            is DebuggerRow.Detail -> detailView(convertView as? LinearLayout, row)
        }

    /**
     * Padding, colour, size and bold type are set only when a new TextView is built. The
     * upper-cased title is set on every call, reused or not.
     */
    private fun sectionView(reused: TextView?, row: DebuggerRow.Section): TextView =
        (reused ?: TextView(context).apply {
            setPadding(dp(16), dp(20), dp(16), dp(6))
            setTextColor(context.getColor(R.color.cloudx_debugger_section_text))
            textSize = 13f
            setTypeface(typeface, Typeface.BOLD)
        }).apply { text = row.title.uppercase() }

    private fun detailView(reused: LinearLayout?, row: DebuggerRow.Detail): LinearLayout {
        val layout = reused ?: LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            setPadding(dp(16), dp(8), dp(12), dp(8))
            setBackgroundColor(context.getColor(R.color.cloudx_debugger_row_background))
            addView(TextView(context).apply { textSize = 15f }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(TextView(context).apply { textSize = 15f; gravity = Gravity.END })
            addView(ImageView(context), LinearLayout.LayoutParams(dp(18), dp(18)).apply { marginStart = dp(8) })
            addView(ImageView(context).apply { setImageResource(R.drawable.cloudx_ic_debugger_chevron) }, LinearLayout.LayoutParams(dp(16), dp(16)).apply { marginStart = dp(4) })
        }
        // Children are looked up by index, so this order must match the addView order above:
        // title, value, status icon, chevron.
        val title = layout.getChildAt(0) as TextView
        val value = layout.getChildAt(1) as TextView
        val icon = layout.getChildAt(2) as ImageView
        val chevron = layout.getChildAt(3) as ImageView
        title.text = row.title
        title.setTextColor(context.getColor(R.color.cloudx_debugger_row_text))
        value.text = row.value.orEmpty()
        // A Warning status gives the warning drawable, and the value text takes the warning
        // colour. A null status gives icon 0 and the section text colour.
        val (iconRes, colorRes) = when (row.status) {
            DebuggerRow.Status.Ok -> R.drawable.cloudx_ic_debugger_check to R.color.cloudx_debugger_ok
            DebuggerRow.Status.Warning -> R.drawable.cloudx_ic_debugger_warning to R.color.cloudx_debugger_warning
            DebuggerRow.Status.Error -> R.drawable.cloudx_ic_debugger_x to R.color.cloudx_debugger_error
            null -> 0 to R.color.cloudx_debugger_section_text
        }
        value.setTextColor(context.getColor(colorRes))
        // Icon resource 0 means no icon, so the icon is hidden. Its image is only set when there
        // is one, and a hidden icon keeps the previous row's image.
        icon.visibility = if (iconRes == 0) View.GONE else View.VISIBLE
        if (iconRes != 0) icon.setImageResource(iconRes)
        // A reused row still shows the last row's state, so text, colours and visibility are reset
        // on every bind, not only when the row is created.
        chevron.visibility = if (row.onClick == null) View.GONE else View.VISIBLE
        chevron.setColorFilter(context.getColor(R.color.cloudx_debugger_chevron))
        return layout
    }

    /**
     * Converts dp to pixels by truncating. For example, 16 dp at density 2.75 gives 44.0, so 44
     * px; at density 1.5 it gives 24 px.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
}
