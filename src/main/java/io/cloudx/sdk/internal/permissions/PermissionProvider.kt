/*
 * Answers whether the app holds a permission by comparing Context.checkSelfPermission with
 * PERMISSION_GRANTED.
 */
package io.cloudx.sdk.internal.permissions

import android.content.Context
import android.content.pm.PackageManager

internal interface PermissionProvider {
    fun isGranted(permission: String): Boolean
}

internal class ContextPermissionProvider(private val context: Context) : PermissionProvider {
    override fun isGranted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
