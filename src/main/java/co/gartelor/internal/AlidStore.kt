/*
 * Keeps one ALID per installation. getOrCreate returns the cached value, else a well-formed stored
 * value, else a new one generated from 16 secure random bytes and the seed. A stored value marks
 * the store validated. A generated value stays unvalidated until revalidate persists it.
 */
package co.gartelor.internal

import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.info
import java.io.File
import java.security.SecureRandom

internal class AlidStore(
	private val paths: AlidStorage,
	private val logger: GartelorLogger,
) {
	@Volatile private var cachedAlid: String? = null
	@Volatile private var validated = false

	@Synchronized
	fun getOrCreate(config: AlidParts, seed: String): String {
		cachedAlid?.let { return it }

		val stored = runCatching {
			// A file that is over 64 bytes or cannot be read is treated as absent.
			File(paths.storageDir, "alid_v1").takeIf { it.isFile && it.length() <= 64L }?.readText()?.trim()
		}.getOrNull()
		if (stored != null) {
			// The first 8 hex digits carry the version and layout fields of the ALID
			val parts = if (Alid.alidPattern.matches(stored)) {
				val header = stored.substring(0, 8).toLong(16).toInt()
				// Example: header 0x1A000000 gives version 1, typeBits 2 and flagBits 2, so the
				// flagBits <= 1 check rejects it.
				val version = header ushr 28
				val typeBits = (header ushr 26) and 3
				val flagBits = (header ushr 24) and 3
				val highNibble = (header ushr 20) and 0xf
				val lowNibble = (header ushr 16) and 0xf
				AlidParts(version, typeBits, flagBits, highNibble, lowNibble).takeIf {
					version == 1 && typeBits <= 2 && flagBits <= 1 &&
						Alid.isInRange(highNibble, 5) && Alid.isInRange(lowNibble, 9)
				}
			} else {
				null
			}
			if (parts != null) {
				cachedAlid = stored
				validated = true
				return stored
			}
		}

		val randomBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
		val alid = Alid.generate(config, randomBytes, seed)
		logger.info("Gartelor.Lifecycle", "ALID created for this installation")

		// This value is not marked validated, so a later revalidate call writes it through the
		// storage paths.
		cachedAlid = alid
		return alid
	}

	/** Retry persisting the ALID if it has not been read or persisted successfully yet. */
	@Synchronized
	fun revalidate() {
		val alid = cachedAlid ?: return
		if (validated) return
		// If persisting fails, this stays false, so the next call tries again.
		validated = paths.persistValue(alid)
	}

	companion object {
		@JvmField @Volatile internal var instance: AlidStore? = null

		@JvmField internal val factory = MonitorFactory()
	}
}
