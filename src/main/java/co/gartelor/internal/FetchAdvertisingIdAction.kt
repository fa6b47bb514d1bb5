package co.gartelor.internal

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves an identifier through a fixed cascade, earliest non-null result wins:
 *
 *  1. [AdServicesIdResolver]
 *  2. [AppSetIdResolver], run on the IO dispatcher.
 */
internal object FetchAdvertisingIdAction {

	/**
	 * Returns the identifier from the first resolver in the cascade that returns a
	 * non-null value, or null when every resolver comes back empty.
	 */
	suspend operator fun invoke(context: Context): String? {
		// AdServices runs on the caller's dispatcher. AppSet is consulted only if it returns null,
		// and only that call moves to IO.
		AdServicesIdResolver.resolveAsid(context)?.let { return it }
		return withContext(Dispatchers.IO) {
			AppSetIdResolver(context).resolve(this)
		}
	}
}
