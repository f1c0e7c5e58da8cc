/*
 * Declares one callback, invoked when a session has expired.
 */
package app.auth;

public interface AuthCallback {
        void onSessionExpired();
}
