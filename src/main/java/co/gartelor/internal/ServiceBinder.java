/*
 * ServiceConnection that stores the connected IBinder and releases a one-shot latch on the first
 * connection. Another thread can wait on connectedLatch and then read binder.
 */
package co.gartelor.internal;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public final class ServiceBinder implements ServiceConnection {
    public IBinder binder;

    public final CountDownLatch connectedLatch = new CountDownLatch(1);

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.binder = service;
        this.connectedLatch.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Disconnection clears binder, but the latch stays released, so a waiter must still check
        // binder for null.
        this.binder = null;
    }
}
