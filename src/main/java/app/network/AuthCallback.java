package app.network;

import java.lang.ref.WeakReference;

import app.support.AppState;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback Retrofit generico con separazione dei flussi di risposta:
 * - handleFailure: invocato su fallimento della chiamata (eccezione).
 * - handleResponse: risposta HTTP ricevuta con status diverso da 401.
 * - handleUnauthorized: risposta 401 => pulizia cookie e tracking data.
 *
 * L'oggetto associato (app.auth.AuthCallback) viene notificato tramite onSessionExpired().
 */
public abstract class AuthCallback<T> implements Callback<T> {

    /**
     * A weak reference, so a pending call does not keep the activity alive.
     */
    public WeakReference<app.auth.AuthCallback> activityRef;

    public AuthCallback(app.auth.AuthCallback authCallback) {
        this.activityRef = new WeakReference<app.auth.AuthCallback>(authCallback);
    }

    public abstract void handleFailure(Call<T> call, Throwable t);

    public abstract void handleResponse(Call<T> call, Response<T> response);

    public void handleUnauthorized(Call<T> call, Response<T> response) {
        // Cookies and tracking data are cleared even when the referent has already been collected.
        app.auth.AuthCallback authCallback = activityRef.get();

        // Pulizia cookie in memoria
        SharedCookieJar.getInstance().clearCookies();

        // Reset tracking data
        AppState.getInstance().trackingData = null;

        // Il riferimento debole può essere già stato rilasciato
        if (authCallback != null) {
            authCallback.onSessionExpired();
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // Failures leave cookies and tracking data untouched.
        handleFailure(call, t);
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Only a 401 goes to handleUnauthorized() and never reaches handleResponse(). A null
        // response is passed to handleResponse().
        if (response != null && response.code() == 401) {
            handleUnauthorized(call, response);
        } else {
            handleResponse(call, response);
        }
    }
}
