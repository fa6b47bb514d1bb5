/*
 * Opens a fixed-name app-private file for reading through the given Context; openFileInput throws
 * FileNotFoundException when the file is absent.
 */
package co.gartelor.internal

import android.content.Context
import java.io.FileInputStream

object ActivityStateFileOpener : (Context) -> FileInputStream {
    override fun invoke(ctx: Context): FileInputStream {
        // The returned stream is open, so the caller must close it.
        return ctx.openFileInput("AdjustIoActivityState")
    }
}
