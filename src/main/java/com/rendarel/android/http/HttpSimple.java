package com.rendarel.android.http;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * <strong>Extend from {@link com.rendarel.android.http.HttpSimple}</strong> <br/>
 * <br/>
 * This utility class uses the AsyncTask (that uses its own independent thread) to execute requests to a REST API.<br/>
 * It supports http verbs: POST, GET, DELETE and PUT <br/>
 * It implements timeout and consume all the process to really close the stream and connection.<br/>
 * <br/>
 * {@link HttpSimple}
 * {@link TechnicalException}
 * {@link org.apache.http.client.HttpResponseException}
 */
public abstract class HttpSimple {

    /**
     * if it is true then this class will show the internal logs.
     * By default it is false
     */
    public static boolean isDebug = false;
    /**
     * Tag used to identify the logs of this class
     */
    private static final String TAG = "HttpJsonManager";
    /**
     * {@link DefaultHttpClient}
     */
    private DefaultHttpClient httpclient = new DefaultHttpClient();

    /**
     * Constructor
     */
    public HttpSimple() {
        // Both limits are 15000 ms (15 s), so a stalled request can wait about 15 s to connect,
        // then up to 15 s between incoming data.
        HttpParams httpParameters = httpclient.getParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, 15000);
    }

    /**
     * Do and wait a JSON request
     *
     * @param params to add as ?key1=value1&key2=value2... to the uri
     * @param paths    to add as ../paths[0]/paths[1]../..  to the uri
     * @return String
     */
    protected String requestGET(HashMap<String, String> params, String... paths) throws TechnicalException, HttpResponseException {
        try {
            // build the uri
            Uri.Builder b = getUriBuilder();
            // appendPath encodes each segment, so a "/" inside one value is escaped rather than
            // creating an extra path level.
            for (String path : paths) {
                b.appendPath(path);
            }
            // Add the parameters
            if (params != null) {
                // HashMap iteration order is unspecified, so the query parameter order in the URL
                // can vary between runs.
                for (String key : params.keySet()) {
                    b.appendQueryParameter(key, params.get(key));
                }
            }
            String myUrl = b.build().toString();
            // Prepare a request object
            HttpUriRequest request = new HttpGet(myUrl);
            if (isDebug)
                Log.d(TAG, "requestGET : " + myUrl);

            // An AsyncTask instance runs only once, so each request needs a new task. The get()
            // that follows blocks the calling thread until the request finishes.
            HttpAsyncTask mt = new HttpAsyncTask();
            // Execute the request
            String json = mt.execute(request).get();
            // A positive status code means the server answered with something other than 200.
            // Otherwise the failure happened before or outside the response, and json holds a
            // stack trace text rather than a body.
            if (mt.isError()) {
                if (mt.getStatusCode() > 0)
                    throw new HttpResponseException(mt.getStatusCode(), json);
                else
                    throw new TechnicalException(json);
            }
            return json;

        } catch (HttpResponseException e) {
            // Exceptions already of the declared types are logged and rethrown unchanged. Anything
            // else, such as an interrupted or failed get(), is wrapped in a TechnicalException.
            Log.e(TAG, "", e);
            throw e;
        } catch (TechnicalException e) {
            Log.e(TAG, "", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            throw new TechnicalException("", e);
        }
    }

    /**
     * Do and wait a JSON request
     *
     * @param param to add as ?key1=value1&key2=value2... to the uri
     * @param paths to add as ../paths[0]/paths[1]../..  to the uri
     * @return String
     */
    protected String requestDELETE(HashMap<String, String> param, String... paths) throws TechnicalException, HttpResponseException {
        try {
            // build the uri
            Uri.Builder b = getUriBuilder();
            for (String path : paths) {
                b.appendPath(path);
            }
            // Add the parameters
            if (param != null) {
                for (String key : param.keySet()) {
                    b.appendQueryParameter(key, param.get(key));
                }
            }
            String myUrl = b.build().toString();
            // Prepare a request object
            HttpUriRequest request = new HttpDelete(myUrl);
            if (isDebug)
                Log.d(TAG, "requestDELETE : " + myUrl);

            HttpAsyncTask mt = new HttpAsyncTask();
            // Execute the request
            String json = mt.execute(request).get();
            if (mt.isError()) {
                if (mt.getStatusCode() > 0)
                    throw new HttpResponseException(mt.getStatusCode(), json);
                else
                    throw new TechnicalException(json);
            }
            return json;

        } catch (HttpResponseException e) {
            Log.e(TAG, "", e);
            throw e;
        } catch (TechnicalException e) {
            Log.e(TAG, "", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            throw new TechnicalException("", e);
        }
    }

    /**
     * Do a POST request to the specified URL, and wait a JSON response.
     *
     * @param param to add to the uri
     * @param json the JSON body to send, may be null
     * @param paths to add to the uri
     * @return String
     */
    public String requestPOST(HashMap<String, String> param, String json, String... paths) throws TechnicalException, HttpResponseException {
        try {
            // build the uri
            Uri.Builder b = getUriBuilder();
            for (String path : paths) {
                b.appendPath(path);
            }
            // Add the parameters
            if (param != null) {
                for (String key : param.keySet()) {
                    b.appendQueryParameter(key, param.get(key));
                }
            }
            String myUrl = b.build().toString();
            // Prepare a request object

            if (isDebug)
                Log.d(TAG, "requestPOST : " + myUrl + " " + json);

            // A body is attached only when json is not null, encoded as UTF-8. The JSON headers
            // are still sent without a body.
            HttpPost request = new HttpPost(myUrl);
            if (json != null) {
                StringEntity se = new StringEntity(json, "UTF-8");
                request.setEntity(se);
            }
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            HttpAsyncTask mt = new HttpAsyncTask();
            // Execute the request
            json = mt.execute(request).get();
            if (mt.isError()) {
                if (mt.getStatusCode() > 0)
                    throw new HttpResponseException(mt.getStatusCode(), json);
                else
                    throw new TechnicalException(json);
            }
            return json;

        } catch (HttpResponseException e) {
            Log.e(TAG, "", e);
            throw e;
        } catch (TechnicalException e) {
            Log.e(TAG, "", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            throw new TechnicalException("TechnicalException", e);
        }
    }

    /**
     * Do a PUT request to the specified URL, and wait a JSON response.
     *
     * @param param to add to the uri
     * @param json the JSON body to send, may be null
     * @param paths   to add to the uri
     * @return String
     */
    public String requestPUT(HashMap<String, String> param, String json, String... paths) throws TechnicalException, HttpResponseException {
        try {
            // build the uri
            Uri.Builder b = getUriBuilder();
            for (String path : paths) {
                b.appendPath(path);
            }
            // Add the parameters
            if (param != null) {
                for (String key : param.keySet()) {
                    b.appendQueryParameter(key, param.get(key));
                }
            }
            String myUrl = b.build().toString();
            // Prepare a request object

            if (isDebug)
                Log.d(TAG, "requestPUT : " + myUrl + " " + json);

            HttpPut request = new HttpPut(myUrl);
            if (json != null) {
                StringEntity se = new StringEntity(json, "UTF-8");
                request.setEntity(se);
            }
            request.setHeader("Accept", "application/json");
            request.setHeader("Content-type", "application/json");

            HttpAsyncTask mt = new HttpAsyncTask();
            // Execute the request
            json = mt.execute(request).get();
            if (mt.isError()) {
                if (mt.getStatusCode() > 0)
                    throw new HttpResponseException(mt.getStatusCode(), json);
                else
                    throw new TechnicalException(json);
            }
            return json;

        } catch (HttpResponseException e) {
            Log.e(TAG, "", e);
            throw e;
        } catch (TechnicalException e) {
            Log.e(TAG, "", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            throw new TechnicalException("TechnicalException", e);
        }
    }

    /**
     * Implement in this method your own URI  builder to parse your servers and parts of your URL's
     *
     * @return Uri.Builder
     */
    public abstract Uri.Builder getUriBuilder();


    /**
     * Perform the requests in an async task
     */
    class HttpAsyncTask extends AsyncTask<HttpUriRequest, Void, String> {

        /**
         * tag used to debug logs
         */
        private static final String TAG = "MyAsyncTask";

        /**
         * Stays 0 unless the request ended in an HttpResponseException, which the caller uses to
         * tell server errors from technical ones.
         */
        private int statusCode;
        /**
         * Set on the background thread and read by the caller only after get() returns.
         */
        boolean error;

        @Override
        protected String doInBackground(HttpUriRequest... httpRequest) {
            String json;
            try {
                json = doRequest(httpRequest);
            } catch (HttpResponseException e) {
                statusCode = e.getStatusCode();
                json = setError(e);
            } catch (Exception e) {
                json = setError(e);
            }
            return json;
        }

        /**
         * Returns the full stack trace text, which becomes the message of the exception thrown to
         * the caller.
         */
        private String setError(Exception e) {
            error = true;
            final StringWriter result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            e.printStackTrace(printWriter);
            Log.e(TAG, result.toString());
            return result.toString();
        }

        public int getStatusCode() {
            return statusCode;
        }

        public boolean isError() {
            return error;
        }

    }

    /**
     * execute the request and consume to the connection
     *
     * @param httpRequest the request to execute, only the first one is used
     * @return the response body, or an empty string when there is no entity
     * @throws TechnicalException
     * @throws org.apache.http.client.HttpResponseException
     */
    public String doRequest(HttpUriRequest... httpRequest) throws TechnicalException, HttpResponseException {
        HttpEntity entity = null;
        try {
            if (isDebug)
                Log.d(TAG, "httpclient.execute");
            long time = System.currentTimeMillis();

            // Only the first request is used. An empty array fails here and is turned into a
            // TechnicalException.
            HttpResponse httpResponse = httpclient.execute(httpRequest[0]);

            if (isDebug)
                Log.d(TAG, "request time : " + (System.currentTimeMillis() - time));

            if (httpResponse != null) {
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                if (isDebug)
                    Log.d(TAG, "StatusCode : " + statusCode);
                entity = httpResponse.getEntity();
                // The status is checked only when an entity exists. A response without one falls
                // through to the empty-string return whatever its status.
                if (entity != null) {
                    // Reads the whole body into memory before the status check, so error bodies
                    // reach the caller as the exception message.
                    String response = EntityUtils.toString(entity);
                    if (isDebug)
                        Log.d(TAG, "doInBackground : " + response);

                    // Only exactly 200 counts as success. For example, a 201 or 204 response with
                    // a body is thrown as an HttpResponseException.
                    if (statusCode != 200) {
                        throw new HttpResponseException(statusCode, response);
                    }
                    return response;
                } else {
                    Log.e(TAG, "entity is null");
                }

            } else {
                Log.e(TAG, "doInBackground ERROR");
                throw new TechnicalException("httpResponse null");
            }
        }catch (HttpResponseException e) {
            throw e;
        }catch (Exception e) {
            throw new TechnicalException("", e);
        } finally {
            // Consuming the entity releases the connection for the shared client, even when an
            // exception is thrown. A failure while consuming is ignored.
            try {
                if (entity != null) entity.consumeContent();
            } catch (IOException e1) {
                //ignore
            }
        }
        // Reached only when the response had no entity.
        return "";
    }
}
