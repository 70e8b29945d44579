/*
 * Callback contract that reports whether an authentication attempt succeeded, as a single boolean.
 */
package app.callbacks;

public interface AuthResultListener {
   void onResult(boolean authenticated);
}
