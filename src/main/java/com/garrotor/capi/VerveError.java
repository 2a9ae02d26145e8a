package com.garrotor.capi;

import java.io.IOException;
import java.net.UnknownHostException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents error which happened in a form that we can show to the user.
 * All context specific details maybe shown in this class and then could be retrived via its api.
 */
public class VerveError {

    /**
     * Enum with all possible error causes
     */
    public enum Cause {

        /**
         * Internal exception maybe an IOException
         */
        NetworkConnectionError("error_101","Network error. Please check your network connection and try again later."),

        /**
         * The cause is some unspecified UnknownHostExcpetion.
         */
        NetworkServerUnreachable("error_102","Cannot reach the news server. Please check your network connection and try again later."),

        /**
         * A registration with verve server has failed
         */
        RegistrationError("error_103","Registration error. Please check your network connection and try again later."),

        /**
         * Internal exception which shouldn't normally happen (some exceptional case, consult the logs)
         */
        OopsSomethingWentWrong("error_888","Oops, something went wrong. Please check your network connection and try again later."),

        /**
         * Unknown (yet somehow recognized) exception
         */
        UnknownError("error_999","Unknown error.");
        ;

        private String errorId;
        private String errorMessage;

        private Cause(String errorId, String errorMsg) {
            this.errorId = errorId;
            this.errorMessage = errorMsg;
        }

        public String getErrorId() {
            return errorId;
        }

        public String getErrorMessage() {
            return errorMessage;
        }


        public void setErrorMessage(String string) {
            errorMessage = string;
        }

    }

    private Cause cause;

    private String message;

    /**
     * Create an error with well defined cause.
     * @param cause the cause of the error
     */
    public VerveError(Cause cause) {
        this.cause = cause;
    }

    private VerveError(Exception ex) {
        if (Logger.isDebugEnabled()) {
            /*
             * if debug is on, issue more details.
             */
            cause = Cause.UnknownError;
            message = ex.getMessage();
        } else {
            cause = Cause.OopsSomethingWentWrong;
        }
    }

    /**
     * Retrieve the context specific cause of this failure.
     * @return the cause of the error, never null.
     */
    public Cause getCause() {
        return cause;
    }

    /**
     * Generate a readable message which describes the error. This message is not localized.
     * @return the message describing the error.
     */
    public String toString() {
        return message != null ? message : cause.getErrorMessage();
    }

    /**
     * Create the VerveError instance from an Exception.
     * @param ex the exception that was thrown
     * @return the instance of the new VerveError.
     */
    public static VerveError createFromException(Exception ex) {
        if(ex instanceof UnknownHostException)
            return new VerveError(Cause.NetworkServerUnreachable);
        else if(ex instanceof IOException)
            return new VerveError(Cause.NetworkConnectionError);
        else if(ex instanceof VerveRegistrationError)
        {
            VerveError regError = new VerveError(Cause.RegistrationError);
            regError.message = ex.getMessage();
            return regError;
        }
        // pull parser error
        else if(ex instanceof XmlPullParserException)
        {
            return new VerveError(Cause.OopsSomethingWentWrong);
        }
        else
            return new VerveError(ex);
    }
}
