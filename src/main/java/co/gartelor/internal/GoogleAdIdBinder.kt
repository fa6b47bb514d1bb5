package co.gartelor.internal

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.warning
import java.util.concurrent.TimeUnit

/**
 * Attempts to retrieve the Google Advertising ID (GAID) by directly binding to
 * GMS's ad ID service.
 *
 * The [binderTransform] receives the connected binder and its interface descriptor
 * and returns the resolved value, or null.
 */
internal class GoogleAdIdBinder<T>(
	private val context: Context,
	private val binderTransform: (IBinder, String) -> T?,
) {
	suspend operator fun invoke(): T? {
		// Check GMS is present — bail immediately if not
		try {
			// The PackageInfoFlags overload exists from API 33; older releases need the deprecated
			// int overload.
			if (Build.VERSION.SDK_INT >= 33) {
				context.packageManager.getPackageInfo(
					"com.google.android.gms",
					PackageManager.PackageInfoFlags.of(0)
				)
			} else {
				@Suppress("DEPRECATION")
				context.packageManager.getPackageInfo("com.google.android.gms", 0)
			}
		} catch (e: PackageManager.NameNotFoundException) {
			// Without GMS the service cannot be bound, so the method returns before creating a
			// connection.
			Gartelor.logger.warning("Gartelor.Lifecycle", "GAID direct binding: GMS not present on device")
			return null
		}

		val connection = ServiceBinder()

		val intent = Intent("com.google.android.gms.ads.identifier.service.START")
		intent.setPackage("com.google.android.gms")

		// If bindService returns false, nothing is bound, so the method returns without unbinding.
		val bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
		if (!bound) {
			Gartelor.logger.warning("Gartelor.Lifecycle", "GAID direct binding: failed to bind to GMS ad ID service")
			return null
		}

		return try {
			// Wait up to 10 s for the service connection
			connection.connectedLatch.await(10, TimeUnit.SECONDS)
			// A missing binder or descriptor yields null; the finally block still unbinds.
			val binder = connection.binder ?: return null
			val interfaceDescriptor = binder.interfaceDescriptor ?: return null
			binderTransform(binder, interfaceDescriptor)
		} catch (e: Exception) {
			Gartelor.logger.warning("Gartelor.Lifecycle", "GAID direct binding failed: ${e.message}")
			null
		} finally {
			// Runs on every path after a successful bind, including exceptions and null results,
			// so the connection is always released.
			context.unbindService(connection)
		}
	}
}
