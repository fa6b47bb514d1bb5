package co.gartelor.internal

import android.os.IBinder
import android.os.Parcel

internal object BinderBooleanTransaction : (IBinder, String) -> Boolean {
    /**
     * Sends transaction code 2 with an int argument of 1 and returns the
     * boolean in the reply.
     */
    override fun invoke(
        binder: IBinder,
        interfaceDescriptor: String,
    ): Boolean {
        val request = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            // The interface token must come first so the remote side can check the descriptor
            // before reading the int.
            request.writeInterfaceToken(interfaceDescriptor)
            request.writeInt(1)
            binder.transact(2, request, reply, 0)
            // Rethrows an exception reported by the remote side before the result is read.
            reply.readException()
            reply.readInt() != 0
        } finally {
            request.recycle()
            reply.recycle()
        }
    }
}
