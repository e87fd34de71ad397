/*
 * Callbacks reporting login success with a reset flag, setup completion, or a failure reason.
 */
package nl.sybelix.common.interfaces;

public interface LoginListener {
    void onLoginSuccess(boolean resetApp);
    void onSetupFinished();
    void onLoginFailed(int reason);
}
