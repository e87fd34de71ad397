/*
 * Pairs an integer error code with a RetrofitError, both held in public fields.
 */
package nl.jalnedex.mmt.interfaces.events.live;

import retrofit.RetrofitError;

public class LiveErrorEvent {
    public int ErrorCode;
    public RetrofitError Error;

    public LiveErrorEvent(int ErrorCode, RetrofitError Error){
        this.ErrorCode = ErrorCode;
        this.Error = Error;
    }
}
