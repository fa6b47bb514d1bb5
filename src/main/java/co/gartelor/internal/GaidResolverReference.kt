/*
 * Resolves the ID by passing the context and GaidBinderQuery to a GoogleAdIdBinder and invoking
 * it.
 */
package co.gartelor.internal

import android.content.Context

/**
 * Callable reference to [GaidResolver.tryResolveGaid].
 */
internal class GaidResolverReference : suspend (Context) -> String? {

    override suspend fun invoke(context: Context): String? {
        return GoogleAdIdBinder<String>(context, GaidBinderQuery)()
    }
}
