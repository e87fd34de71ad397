/*
 * Binder that carries a service through a weak reference, so the binder does not keep the service
 * alive, together with a public intent.
 */
package nl.sybelix.common;

import android.content.Intent;
import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<S> extends Binder {



    private WeakReference<S> mService;
    private String TAG = "LocalBinder";

    public Intent intent;

    public LocalBinder(S service, Intent intent) {
        mService = new WeakReference<>(service);
        this.intent = intent;
    }

}
