/*
 * Maps each kind of network failure to a string resource id. Callers resolve the int through a
 * Context's getString rather than holding text, and the final class holds only constants.
 */
package app.ids;

import com.velvilix.bussewaoperator.R;

/**
 * String resources for NetworkErrorHandler's messages.
 */
public final class ErrorStringIds {
    public static final int connectionError = R.string.error_connection;
    public static final int noNetworkError = R.string.error_no_network;
    public static final int malformedUrlError = R.string.error_malformed_url;
    public static final int outOfMemoryError = R.string.error_out_of_memory;
    public static final int authFailureError = R.string.error_auth_failure;
    public static final int genericError = R.string.error_generic;
    public static final int timeoutError = R.string.error_timeout;
    public static final int serverError = R.string.error_server;
    public static final int parseError = R.string.error_parse;
}
