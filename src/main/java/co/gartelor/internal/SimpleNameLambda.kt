package co.gartelor.internal

import kotlin.reflect.KClass

/**
 * Returns a class's simple name, or "?" when it has none.
 */
internal object SimpleNameLambda : Function1<KClass<*>, String> {
  /**
   * simpleName is null for anonymous classes, and "?" keeps the result non-null.
   */
  override operator fun invoke(p1: KClass<*>): String =
    p1.simpleName ?: "?"
}
