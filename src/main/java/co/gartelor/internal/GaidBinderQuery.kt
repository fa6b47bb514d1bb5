/*
 * Runs two raw binder transactions on one interface descriptor. The first reply's int is read as
 * the opt-out flag, and any non-zero value ends the query with null. Otherwise the second reply's
 * string is returned, unless it is null, blank or the one fixed value that is rejected.
 */
package co.gartelor.internal

import android.os.Parcel
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.info

/**
 * Manual Parcel-based query on [binder]: first the ad tracking opt-out flag,
 * then the advertising ID itself.
 */
internal object GaidBinderQuery : (android.os.IBinder, String) -> String? {

    override fun invoke(binder: android.os.IBinder, interfaceDescriptor: String): String? {
        val dataParcel = Parcel.obtain()
        val resultParcel = Parcel.obtain()
        try {
            dataParcel.writeInterfaceToken(interfaceDescriptor)
            dataParcel.writeInt(1)
            binder.transact(2, dataParcel, resultParcel, 0)
            // readException rethrows any remote exception written into the reply, before any field
            // is read.
            resultParcel.readException()
            val optedOut = resultParcel.readInt() != 0
            if (optedOut) {
                Gartelor.logger.info("Gartelor.Lifecycle", "GAID auto-resolve (direct binding): user opted out of ad tracking")
                return null
            }
        } finally {
            dataParcel.recycle()
            resultParcel.recycle()
        }

        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInterfaceToken(interfaceDescriptor)
            data.writeInt(1)
            binder.transact(1, data, reply, 0)
            reply.readException()
            val gaid = reply.readString()
            if (gaid.isNullOrBlank() || gaid == "00000000-0000-0000-0000-000000000000") return null
            return gaid
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
