package io.cloudx.sdk.internal.rustcore

import io.cloudx.sdk.internal.CXLogger

/** Engine ownership and lifetime. */
internal object CoreEngineHolder {

    /** Test seam: when this system property is set, plain JVM tests route the engine-owned areas through the Rust core. */
    const val JVM_PROPERTY: String = "cloudx.rustCore"

    private val logger = CXLogger.forComponent("CoreEngineHolder")

    /**
     * Written only under the object's lock but read by [current] without it, so it is volatile.
     */
    @Volatile private var engine: CoreEngine? = null
    private val testLock = Any()

    // reporter and death flag as one unit, or a death between them gets neither delivered nor reported.
    private var errorReporter: ((String) -> Unit)? = null
    /**
     * Set when a death arrives before any reporter is registered; [setErrorReporter] consumes it.
     */
    private var pendingDeath = false
    private val reportLock = Any()

    /** Non-null once [start] (or the JVM test gate) has stood up the core. */
    val current: CoreEngine?
        get() = engine ?: if (jvmTestRaw != null) jvmTestEngine() else null

    /**
     * Stands up the core at SDK initialize; idempotent. Returns null when the Rust core is
     * unavailable.
     */
    @Synchronized
    fun start(configJson: ByteArray, nowMs: Long, areaModes: Int = EngineAreaModes.ALL_ON, seed: Long = System.nanoTime()): CoreEngine? {
        // A second start returns the running engine and ignores the new config, modes and seed.
        engine?.let { return it }
        // With the test gate set, the native core is never created here.
        if (jvmTestRaw != null) return jvmTestEngine()
        val backend = NativeCoreBackend.create(configJson, seed, nowMs, areaModes) ?: run {
            logger.e("Rust core is unavailable; engine-owned calls will fail")
            return null
        }
        return CoreEngine(backend).also(::install)
    }

    /** Applies a fetched config to the live engine, if it is up. */
    fun applyConfigBytes(configJson: ByteArray) {
        current?.let { eng ->
            if (!eng.applyConfig(configJson)) logger.w("Rust core rejected the config")
        }
    }

    /**
     * Where a core death is reported. Replays a death that already happened, once, on registration.
     */
    fun setErrorReporter(report: (String) -> Unit) {
        var dead = false
        // The pending flag is read and cleared in the same lock as the reporter is set, so a
        // pending death is replayed at most once.
        synchronized(reportLock) {
            errorReporter = report
            dead = pendingDeath
            pendingDeath = false
        }
        // The reporter runs outside the lock, so it may register again or call stop without
        // nesting.
        if (dead) report(DEATH_REPORT)
    }

    /** SDK teardown; the next [start] stands up a fresh core. */
    fun stop() {
        // The engine is cleared before destroy, so a death raised by destroying it fails the
        // identity check in reportDeath and goes unreported.
        val old = synchronized(this) {
            val previous = engine
            engine = null
            synchronized(reportLock) {
                errorReporter = null
                pendingDeath = false
            }
            previous
        }
        // Destroy runs after both locks are released.
        old?.destroy()
    }

    /** Substitutes a core built over faked hosts; lifetime still owned by [current]/[stop]. */
    @Synchronized
    internal fun installForTest(e: CoreEngine?) {
        // With e null and the gate set, the next [current] falls through to a fresh host-library
        // engine.
        val old = engine
        val oldTest = testEngine
        engine = null
        testEngine = null
        if (e != null) install(e)
        if (old !== e) old?.destroy()
        if (oldTest !== e && oldTest !== old) oldTest?.destroy()
    }

    private fun install(e: CoreEngine) {
        engine = e
        // Death is reported on the main thread.
        e.addDeathListener(onMain = true) { reportDeath(e) }
    }

    private fun reportDeath(dying: CoreEngine) {
        // Lock order is this, then reportLock, the same as in stop.
        val report = synchronized(this) {
            // A newer engine already took over; a late death from the old one is not news.
            if (engine !== dying) return
            synchronized(reportLock) {
                errorReporter ?: run {
                    pendingDeath = true
                    null
                }
            }
        }
        // The report is delivered outside both locks.
        report?.invoke(DEATH_REPORT)
    }

    private const val DEATH_REPORT = "Rust SDK core failed; engine-owned calls fail for the rest of the session"

    /**
     * Read once at class load, so setting the property later has no effect.
     */
    internal val jvmTestRaw: String? = System.getProperty(JVM_PROPERTY)

    @Volatile private var testEngine: CoreEngine? = null

    /**
     * The Rust core over the host build of the native library, for plain JVM tests with [JVM_PROPERTY] set.
     * Posts run inline. Built lazily and shared; a host without the library isn't a valid state for a gated run.
     */
    private fun jvmTestEngine(): CoreEngine? {
        // Lock-free fast path; createJvmTestEngine checks again under the lock.
        val current = testEngine
        // A dead test engine is replaced rather than returned.
        if (current != null && !current.isDead) return current
        synchronized(testLock) {
            return createJvmTestEngine()
        }
    }

    /** Creates a host-library core without config and builds the engine over it; plain-JVM only. */
    private fun createJvmTestEngine(): CoreEngine? {
        val current = testEngine
        if (current != null && !current.isDead) return current
        if (jvmTestRaw == null) return null
        // Null config, a fixed seed and a zero clock replace the caller-supplied values; a missing
        // library throws instead of returning null.
        val backend = NativeCoreBackend.create(null, seed = 1L, nowMs = 0L, switches = EngineAreaModes.ALL_ON)
            ?: error("$JVM_PROPERTY is set but the host library is missing; build it with cargo build --release --features jni")
        // Posts run inline, so death listeners fire on the thread that observes the death.
        testEngine = CoreEngine(backend, object : MainPoster {
            override fun post(block: () -> Unit) = block()
        })
        return testEngine
    }
}
