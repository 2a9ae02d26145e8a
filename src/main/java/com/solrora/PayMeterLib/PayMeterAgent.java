/*
 * Runs one PayMeter HTTP request on a background thread and reports the outcome to a
 * PayMeterDelegate on the main thread. The constructor starts the AsyncTask at once.
 * doInBackground opens the connection from the URLRequest, maps the HTTP status to a PMErr, and
 * reads, parses and validates the JSON body according to the agent type, keeping the outcome in
 * agentStatus_. onPostExecute then either runs success handling, which also feeds the response
 * back into the owning PayMeter through updateWithResponse, or calls the matching failure
 * callback. onCancelled reports the last status instead.
 */
package com.solrora.PayMeterLib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PayMeterAgent extends android.os.AsyncTask<Void, Void, JSONObject>{

    public static final String ERROR_MSG_KEY = "ErrorMessage";

    private PayMeterDelegate delegate_;
    private PayMeter meter_;
    private URLRequest request_;
    private HttpURLConnection connection_;
    private boolean downloading_;
    private String contentOrUser_;
    private String responseString_;
    private JSONObject response_;
    private PMAgentType type_;
    /**
     * Outcome shared between phases: it starts as PMNoErr, is written in doInBackground, and is
     * read in onPostExecute or onCancelled to choose the callback.
     */
    private PMErr agentStatus_;

    public PayMeterAgent(URLRequest theRequest, PayMeterDelegate delegate, PayMeter meter, PMAgentType type) {
        type_ = type;
        contentOrUser_ = null;
        responseString_ = null;
        response_ = null;
        downloading_ = false;
        delegate_ = delegate;
        meter_ = meter;
        request_ = theRequest;
        connection_ = null;
        agentStatus_ = PMErr.PMNoErr;

        // The request starts inside the constructor, so the agent runs as soon as it is built and
        // the fields above must be set first; AsyncTask allows execute only once per instance and
        // expects it on the main thread.
        this.execute((Void)null);
    }

    public boolean isDownloading() {
        return downloading_;
    }

    public String getResponseString() {
        return isDownloading() ? null : responseString_;
    }

    public JSONObject getResponse() {
        // Null while the request is in flight; afterwards it holds the parsed response, or on the
        // success paths the object given to the delegate.
        return isDownloading() ? null : response_;
    }

    public String getContentOrUser() {
        return contentOrUser_;
    }

    public PMAgentType getType() {
        return type_;
    }

    @Override
    protected void onPreExecute() {
	    // Runs on the main thread before doInBackground, so isDownloading reports true until
	    // onPostExecute or onCancelled clears it.
	    downloading_ = true;
	}

    @Override
    protected JSONObject doInBackground(Void... params) {
        JSONObject responseObj = null;

        try {
            // Opening the connection also sends any POST body, so timeouts and write failures
            // surface here as IOException.
            connection_ = request_.openConnection();  

            try {
                int responseCode = connection_.getResponseCode();
                String charset = "UTF-8";
                String contentType = connection_.getHeaderField("Content-Type");

                // Cancellation is signalled by throwing a RuntimeException, which the outer catch
                // turns into PMErrConnectionCancelled. The same check repeats between each step
                // and inside the read loop.
                if (isCancelled()) throw new RuntimeException();

                // 2xx codes and codes outside 100-599 match no branch and leave PMNoErr, so only
                // they go on to read the body. A 401 counts as a login failure only for login
                // agents; for authorize agents it falls into the generic 4xx client error.
                if (responseCode >= 100 && responseCode < 200) {
                    agentStatus_ = PMErr.PMErrHTTPInformational;
                } else if (responseCode >= 300 && responseCode < 400) {
                    agentStatus_ = PMErr.PMErrHTTPTooManyRedirects;
                } else if (responseCode == 401 && type_ == PMAgentType.PMAgent_Login) {
                    agentStatus_ = PMErr.PMErrHTTPLoginFailure;
                } else if (responseCode >= 400 && responseCode < 500) {
                    agentStatus_ = PMErr.PMErrHTTPClientError;
                } else if (responseCode >= 500 && responseCode < 600) {
                    agentStatus_ = PMErr.PMErrHTTPServerError;
                }

                if (agentStatus_ == PMErr.PMNoErr) {
                    // The charset comes from Content-Type and defaults to UTF-8. For
                    // "application/json; charset=ISO-8859-1; x=y", the text after the 8-character
                    // "charset=" up to the next semicolon gives "ISO-8859-1"; with no later
                    // semicolon it runs to the end of the header.
                    int charsetIndex = contentType.indexOf("charset=");
                    if (charsetIndex >= 0) {
                        int semicolonIndex = contentType.indexOf(";", charsetIndex+1);
                        if (semicolonIndex < 0) semicolonIndex = contentType.length();
                        charset = contentType.substring(charsetIndex+8, semicolonIndex);
                    }

                    if (isCancelled()) throw new RuntimeException();

                    InputStream in = connection_.getInputStream();
                    BufferedReader r = null; 
                    try {
                        try {
                            r = new BufferedReader(new InputStreamReader(in, charset));
                            StringBuilder total = new StringBuilder(100);
                            String line;
                            // Lines are joined without their line breaks, which only removes
                            // whitespace between JSON tokens.
                            while ((line = r.readLine()) != null) {
                                if (isCancelled()) throw new RuntimeException();

                                total.append(line);
                            }

                            if (isCancelled()) throw new RuntimeException();

                            // A body that is not a JSON object throws JSONException here and
                            // becomes PMErrBadResponse.
                            responseObj = new JSONObject(total.toString());
                            if (isCancelled()) throw new RuntimeException();

                            // Validation failures leave responseObj set, so the failure path in
                            // onPostExecute still stores the parsed body in response_.
                            if (type_ == PMAgentType.PMAgent_Authorize) {
                                agentStatus_ = validateResponseForAuthorization(responseObj);
                            } else if (type_ == PMAgentType.PMAgent_Login) {
                                agentStatus_ = validateResponseForLogin(responseObj);
                            }
                        } catch (JSONException e) {
                            agentStatus_ = PMErr.PMErrBadResponse;
                        }

                    } finally {
                        // Closing the reader also closes the connection's input stream; close
                        // errors are ignored so they cannot replace the status already set.
                        if (r != null) try { r.close(); } catch(IOException ignored) {}
                    }
                }       
            } finally {
                // Runs on every path once the connection is open, including cancellation and parse
                // errors.
                connection_.disconnect();
            }
        } catch (IOException ex) {
            // An I/O failure whose message mentions "authentication" is reported as a login
            // failure; every other one, including timeouts after PMTIMEOUT ms, is reported as a
            // connection failure.
            if (ex.getMessage() != null && ex.getMessage().contains("authentication")) {
                agentStatus_ = PMErr.PMErrHTTPLoginFailure;
            } else {
                agentStatus_ = PMErr.PMErrConnectionFailed;
            }
        } catch (RuntimeException ignored) {
            agentStatus_ = PMErr.PMErrConnectionCancelled;
        }

        // Null unless a JSON object was parsed; agentStatus_, not this value, decides success.
        return responseObj;
    }


    @Override
    protected void onPostExecute(JSONObject result) {
        // AsyncTask calls this on the main thread only when the task was not cancelled;
        // onCancelled covers the other case.
        downloading_ = false;

        if (agentStatus_ == PMErr.PMNoErr) {
            if (type_ == PMAgentType.PMAgent_Authorize) {
                downloadFinishedForAuthorization(result);
            } else if (type_ == PMAgentType.PMAgent_Login) {
        	    downloadFinishedForLogin(result);
            }
        }
        else {
            // The failure callbacks carry only the agent and the error, so any parsed body is kept
            // here for getResponse.
            response_ = result;

            if (type_ == PMAgentType.PMAgent_Authorize) {
                delegate_.payMeterFailed(this, agentStatus_);
            } else if (type_ == PMAgentType.PMAgent_Login) {
                delegate_.payMeterLoginFailed(this, agentStatus_);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Reports whatever status doInBackground had set: PMErrConnectionCancelled once a
        // cancellation check has fired, and otherwise possibly still PMNoErr or an HTTP status.
        if (type_ == PMAgentType.PMAgent_Authorize) {
            delegate_.payMeterFailed(this, agentStatus_); 
        } else if (type_ == PMAgentType.PMAgent_Login) {
            delegate_.payMeterLoginFailed(this, agentStatus_);
        }
        // Cleared only after the callback, so during it isDownloading is still true and
        // getResponse returns null.
        downloading_ = false;
    }

    private void downloadFinishedForAuthorization(JSONObject dict) {
        // The default of 300 applies when statusCode is missing or not an integer, which sends the
        // response to the PMErrServiceFailure branch.
        int status = 300; 

        try {
            status = Integer.parseInt(dict.getString("statusCode"));
        } catch (JSONException ignored) {} 
        catch (NumberFormatException ignored) {}

        response_ = dict;
        // Dispatch by service status: 0 authorizes, 100-199 warns, 200 and 203 ask for login, and
        // the rest of 201-300 fail with PMErrServiceFailure. For example, 203 requests login while
        // 204 fails. Negative values and values above 300 trigger no callback.
        if (status == 0) {
            delegate_.payMeterContentAuthorized(this, dict);
        } else if (status >= 100 && status < 200) {
            delegate_.payMeterWarning(this, dict);
        } else if (status == 200 || status == 203) {
            delegate_.payMeterRequiresLogin(this, dict);
        } else if (status >= 201 && status <= 300) {
            delegate_.payMeterFailed(this, PMErr.PMErrServiceFailure);
        }

        // Runs after the delegate callback whatever the status, so getSessionID called during the
        // callback still returns the previous session ID.
        meter_.updateWithResponse(dict);
    }

    private void downloadFinishedForLogin(JSONObject dict) {
        response_ = dict;

        // The login response is the subscriber object itself. Wrapping it under subscriberInfo
        // gives the shape updateWithResponse reads, so the user ID and subscriber info update
        // while the session ID stays as it was, since the wrapper has no sessionIdentifier.
        JSONObject newResult = new JSONObject();
        try { 
            newResult.put(PayMeter.SUBSCRIBER_INFO, dict);
            response_ = newResult;
            meter_.updateWithResponse(newResult);
            delegate_.payMeterLoginSuccess(this, newResult);
        } catch (JSONException e) {
            delegate_.payMeterLoginFailed(this, PMErr.PMErrBadResponse);
        } 
    }

    /**
     * Checks only that expected keys exist and that statusCode parses as an integer; the values
     * are otherwise unused. getString throws JSONException for a missing key, which maps to
     * PMErrBadResponse, while the RuntimeException from a cancellation check escapes to
     * doInBackground.
     */
    private PMErr validateResponseForAuthorization(JSONObject dict) throws RuntimeException {
        
        PMErr ret = PMErr.PMNoErr;
        
        try {
            String[] required_fields = { "sessionIdentifier", "statusCode", "statusMsg" };
            String[] success_fields = { "viewCount", "remainingViewCount", "authorized", "registerUrl" };
            String[] subs_fields = { "iD", "firstName", "lastName", "userName", "email", "address", "city", "state", "zipCode" };                    
            String[] response_fields = { "errorCode", "message", "stackTrace" };                    
            String[] error_fields = { "errorCode", "fieldName", "message" };                    

            for (int i=0; i < required_fields.length; i++) {
                dict.getString(required_fields[i]);
                if (isCancelled()) throw new RuntimeException();
            }

            int status = Integer.parseInt(dict.getString("statusCode"));
            // The view counter fields are required only when statusCode is 0, that is, for an
            // authorized result.
            if (status == 0) {                 
                for (int i=0; i < success_fields.length; i++) {
                    dict.getString(success_fields[i]);
                    if (isCancelled()) throw new RuntimeException();
                }
            }              

            // Nested objects are optional, but when present each must carry all of its listed
            // keys.
            JSONObject subsInfo = dict.optJSONObject("subscriberInfo");
            if (subsInfo != null) {
                for (int i=0; i < subs_fields.length; i++) {
                    subsInfo.getString(subs_fields[i]);
                    if (isCancelled()) throw new RuntimeException();
                }
            }               

            JSONObject responseStatus = dict.optJSONObject("responseStatus");
            if (responseStatus != null) {
                for (int i=0; i < response_fields.length; i++) {
                    responseStatus.getString(response_fields[i]);
                    if (isCancelled()) throw new RuntimeException();
                }
            }               

            JSONObject errors = dict.optJSONObject("errors");
            if (errors != null) {
                for (int i=0; i < error_fields.length; i++) {   
                    errors.getString(error_fields[i]);
                    if (isCancelled()) throw new RuntimeException();
                }
            }               

            Integer.parseInt(dict.getString("statusCode"));

        } catch (JSONException e) {
            ret = PMErr.PMErrBadResponse;
        } catch (NumberFormatException e) {
            ret = PMErr.PMErrBadResponse;
        }

        return ret;
    }

    /**
     * Login responses are validated as a flat subscriber object, so all nine fields must be at the
     * top level, unlike authorization, where they sit under subscriberInfo.
     */
    private PMErr validateResponseForLogin(JSONObject dict) throws RuntimeException
    {
        PMErr ret = PMErr.PMNoErr;

        try {
            String[] subs_fields = { "iD", "firstName", "lastName", "userName", "email", "address", "city", "state", "zipCode" }; 
            for (int i=0; i < subs_fields.length; i++) {
                dict.getString(subs_fields[i]);
                if (isCancelled()) throw new RuntimeException();
            }

        } catch (JSONException e) {
            ret = PMErr.PMErrBadResponse;
        }

        return ret;
    }
}
