package nl.sybelix.common.api;

import android.support.v4.app.Fragment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A Retrofit callback whose result is dropped once it is cancelled, or once the fragment that owns
 * it is no longer added to an activity.
 */
public abstract class CancelableCallback<T> implements Callback<T> {

    private final Fragment mOwner;
    private boolean mCanceled;

    public CancelableCallback() {
        this(null);
    }

    public CancelableCallback(Fragment owner) {
        mOwner = owner;
    }

    public abstract void onSuccess(T result, Response response);

    public abstract void onFailure(RetrofitError error);

    @Override
    public void success(T t, Response response) {
        if (!isCanceled()) {
            onSuccess(t, response);
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (!isCanceled()) {
            onFailure(error);
        }
    }

    public void cancel() {
        mCanceled = true;
    }

    public boolean isCanceled() {
        return mCanceled || (mOwner != null && (!mOwner.isAdded() || mOwner.getActivity() == null));
    }
}
