package io.cloudx.sdk.internal.debugger.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ListView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.R
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot
import io.cloudx.sdk.internal.debugger.MediationDebugger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch

/** Shared scaffold for the Mediation Debugger list screens: adapter wiring, edge-to-edge inset
 *  handling, in-process live refresh, and the snapshot-missing close guard. Refresh model: the
 *  screens collect [changes] (a [MediationDebugger.changes] flow) and re-gather the snapshot on
 *  each signal while started. */
abstract class DebuggerListActivity : ComponentActivity() {

    protected val logger: CloudXLogger = CXLogger.forComponent(javaClass.simpleName)
    private lateinit var adapter: DebuggerListAdapter
    private var refreshJob: Job? = null

    /** Last gathered snapshot; kept so the screen can re-render without re-reading the SDK. */
    private var lastSnapshot: DebuggerSnapshot? = null

    /** Footer view appended below the list rows. */
    protected lateinit var footer: FrameLayout
        private set

    /** Whether the action bar shows the Up button; true by default. */
    protected open val showsUpButton: Boolean get() = true

    /** In-process change signal for [refresh]. Override to extend it. */
    protected open val changes: Flow<Unit>
        get() = MediationDebugger.changes(this)

    /** Title for the current snapshot; recomputed on every refresh. */
    protected abstract fun screenTitle(snapshot: DebuggerSnapshot?): String

    /** Rows for the current snapshot. */
    protected abstract fun rows(snapshot: DebuggerSnapshot): List<DebuggerRow>

    /** Per-refresh snapshot callback — called after a successful gather and before [rows]/title
     *  rendering, on every refresh. No-op by default. */
    protected open fun onSnapshot(snapshot: DebuggerSnapshot) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing session means this is a screen the system restored — close it up front.
        if (!MediationDebugger.hasSession()) {
            logger.i("No session; closing a screen the system restored")
            // finish() inside onCreate skips onStart, so the unset adapter and footer are never
            // touched on this path.
            finish()
            return
        }
        // Set the title before the Up button.
        title = screenTitle(null)
        actionBar?.setDisplayHomeAsUpEnabled(showsUpButton)
        adapter = DebuggerListAdapter(this)
        footer = FrameLayout(this)
        val listView = ListView(this).apply {
            // The footer is added before the adapter is set and is not selectable, so it never
            // reaches the click listener.
            addFooterView(footer, null, false)
            setAdapter(this@DebuggerListActivity.adapter)
            setDivider(ColorDrawable(getColor(R.color.cloudx_debugger_divider)))
            dividerHeight = 1
            setBackgroundColor(getColor(R.color.cloudx_debugger_background))
            cacheColorHint = Color.TRANSPARENT
            setOnItemClickListener { _, _, position, _ ->
                // Only detail rows carry a click action.
                (this@DebuggerListActivity.adapter.getItem(position) as? DebuggerRow.Detail)?.onClick?.invoke()
            }
        }
        // The list sits inside a plain FrameLayout as the content view; its rows are kept clear
        // of the system bars by the applied insets.
        setContentView(FrameLayout(this).apply { addView(listView) })
        keepRowsClearOfTheSystemBars(listView)
    }

    /**
     * Pad the ListView by the applied insets — rows scroll under the system bars while the resting
     * list sits entirely inside them (`clipToPadding` off keeps content drawing in the padding).
     */
    private fun keepRowsClearOfTheSystemBars(listView: ListView) {
        // Without this, rows would be clipped at the padding edge and could not scroll under the
        // bars.
        listView.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(listView) { view, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // The insets are returned unconsumed, so other listeners still receive them.
            windowInsets
        }
    }

    override fun onStart() {
        super.onStart()
        // Collect until onStop cancels the job; each signal refreshes the screen, and refresh()
        // closes it when no snapshot is available.
        refreshJob = lifecycleScope.launch {
            // conflate() folds signals that arrive during a running refresh into one. The next
            // refresh reads the latest state instead of working through a backlog.
            changes.conflate().collect { refresh() }
        }
    }

    override fun onStop() {
        // Collection stops while the screen is stopped and a new job starts on the next onStart.
        refreshJob?.cancel()
        refreshJob = null
        super.onStop()
    }

    /** Re-gathers the snapshot, renders, and — when there is no snapshot — closes the screen.
     *  Called by the change flow on each signal. */
    protected suspend fun refresh() {
        val snapshot = MediationDebugger.snapshot(this)
        if (snapshot == null) {
            // A vanished snapshot closes the screen rather than showing stale rows.
            finish()
            return
        }
        // This is stored before onSnapshot runs, so a rerender() triggered from that callback sees
        // the new snapshot.
        lastSnapshot = snapshot
        onSnapshot(snapshot)
        title = screenTitle(snapshot)
        adapter.submit(rows(snapshot))
    }

    /** Re-renders from the stored snapshot without re-reading the SDK. */
    protected fun rerender() {
        // Before the first successful refresh there is nothing to render, so this is a no-op.
        val snapshot = lastSnapshot ?: return
        adapter.submit(rows(snapshot))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Small row-builder sugar shared by the list screens. */
    protected fun section(title: String) = DebuggerRow.Section(title)
    protected fun detail(
        title: String,
        value: String?,
        status: DebuggerRow.Status? = null,
        onClick: (() -> Unit)? = null,
    ) = DebuggerRow.Detail(title, if (value == null && status == null && onClick == null) "-" else value, onClick = onClick, status = status)

    /**
     * null stays null, so detail() can fall back to "-" when nothing else is set.
     */
    protected fun Boolean?.yesNo(): String? = when (this) { null -> null; true -> "true"; false -> "false" }
}
