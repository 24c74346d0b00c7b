package com.ixnotec.dragon.toolkit.oem.platform;

import java.util.Map;

public interface HttpClient {
    /** JSON content-type for Http Requests */
    public static final String JSON_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    /** UrlEncodedFormEntity content-type for Http Requests */
    public static final String FORM_CONTENT_TYPE = String.format("application/x-www-form-urlencoded");

    /**
     * Callback interface for the various responses that can occur to requests.
     */
    public static interface Callback {
        /**
         * Called with the response data of a successful request.
         *
         * @param json String response data from the server.
         */
        public void onSuccess(String json);

        /**
         * Called when a request has failed.
         *
         * @param err Details of the failure
         * @param status status code
         * @param description message explaining the failure
         */
        public void onFailure(ErrorKind err, int status, String description);
    }

    /**
     * Details of an error condition.
     */
    public static final class ErrorKind {
        /**
         * A private constructor keeps these three constants the only instances, so compare them
         * with ==.
         */
        private ErrorKind() {}

        public static final ErrorKind CONNECTION_ERROR = new ErrorKind();

        public static final ErrorKind TIMEOUT_ERROR = new ErrorKind();

        public static final ErrorKind SERVER_ERROR = new ErrorKind();
    }

    /**
     * Performs a request using the provided parameters, calling the functions
     * of the provided {@link HttpClient.Callback} on completion or failure.
     *
     * @param req the request method
     * @param uri Full Uri Path of the request
     * @param json the request body in JSON string format
     * @param completion the callback
     * @param headers HTTP headers to be set
     */
    public void send(String req, String uri, String json, HttpClient.Callback completion, Map<String, String> headers);

    /**
     * Cancels the currently outstanding request.
     */
    public void cancel();
}
