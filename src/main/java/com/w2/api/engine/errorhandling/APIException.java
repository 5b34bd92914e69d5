package com.w2.api.engine.errorhandling;

import com.w2.logging.LoggingHelper;

/**
 * A checked exception carrying an ErrorCode and a description. The static throwException helpers
 * log it before throwing.
 */
public class APIException extends Exception {

    private final static String className = APIException.class.getSimpleName();

    /**
     * API error codes
     */
    public enum ErrorCode {
        BLUETOOTH_OFF,
        BLUETOOTH_NOT_SUPPORTED,
        BLUETOOTH_ERROR,
        BLUETOOTH_PROTOCOL_ERROR,
        CONNECTION_CHARACTERISTIC_NOT_FOUND,
        CONNECTION_GATT_FAILURE,
        UNKNOWN_CHARACTERISTIC,
        SOUND_FILENAME_TOO_LONG,
        SOUND_DIRECTORYNAME_TOO_LONG,
        SERVICE_DISCOVERY_ERROR,
        FILE_TRANSFER_ERROR,
        MISSING_CONTEXT
    }

    private enum Action {Ignore, Process, Terminate}

    private ErrorCode errorCode;

    /**
     * Error severity
     */
    private Action errorAction = Action.Process;

    /**
     * Java serialization version
     */
    private static final long serialVersionUID = -8137979642732531613L;

    /**
     * Public description of the error, can be shown to the user
     */
    private String publicDescription = "";


    private void init(ErrorCode errorCode, String description) {
        this.errorCode = errorCode;
        this.publicDescription = description;
    }

    /**
     * Create exception with {@link String} error message.
     *
     * @param errorCode    error code
     * @param errorMessage error message
     */
    public APIException(ErrorCode errorCode, String errorMessage) {
        super(errorMessage);
        init(errorCode, errorMessage);
    }

    /**
     * Create exception with String.format capable error message
     *
     * @param errorCode    error code
     * @param errorMessage error message
     * @param formatArgs   args to String.format to error message
     */
    public APIException(ErrorCode errorCode, String errorMessage, Object... formatArgs) {
        // formatDescription must be static because it runs inside the super call, before the
        // object exists.
        super(formatDescription(errorMessage, formatArgs));
        // The description is the formatted message too: for "bad %d" with 5, both are "bad 5".
        init(errorCode, getMessage());
    }


    /**
     * Create exception with {@link String} error message.
     *
     * @param exception    {@link Throwable} exception
     * @param errorCode    error code
     * @param errorMessage error message
     */
    public APIException(Throwable exception, ErrorCode errorCode, String errorMessage) {
        super(errorMessage, exception);
        init(errorCode, errorMessage);
    }

    /**
     * Create exception with "String.format(...)" capable error message
     *
     * @param exception    {@link Throwable} exception
     * @param errorCode    error code
     * @param errorMessage error message
     * @param formatArgs   args to String.format to error message
     */
    private APIException(Throwable exception, ErrorCode errorCode, String errorMessage, Object... formatArgs) {
        super(formatDescription(errorMessage, formatArgs), exception);
        init(errorCode, getMessage());
    }


    /**
     * throwException() - an alternate "throw" call - to throw exceptions that log corresponding message in the
     * system log (logcat)
     *
     * @param errorCode    error code
     * @param errorMessage error message
     * @param formatArgs   args to String.format to error message
     * @throws APIException
     */
    public static void throwException(ErrorCode errorCode, String errorMessage, Object... formatArgs) throws APIException {
        // Always goes through the varargs constructor, so the message is formatted even with no
        // arguments. A literal percent sign must be written "%%".
        APIException exception = new APIException(errorCode, errorMessage, formatArgs);

        // Logging happens before the throw decision, so it is recorded even when the throw is
        // suppressed.
        logException(exception, null);

        exception.throwIfNeeded();
    }

    /**
     * throwException() - an alternate "throw" call - to throw exceptions that log corresponding message in the
     * system Log (logcat)
     *
     * @param exception    The throwable that was thrown caused the exception
     * @param errorCode    error code
     * @param errorMessage error message
     * @param formatArgs   args to applied to errorMessage via String.format
     * @throws APIException
     */
    public static void throwException(Throwable exception, ErrorCode errorCode, String errorMessage, Object... formatArgs) throws APIException {
        APIException containerException = new APIException(exception, errorCode, errorMessage, formatArgs);

        // The wrapper is logged first, then the original throwable on its own with its full
        // detail.
        logException(containerException, exception);

        containerException.throwIfNeeded();
    }

    private void throwIfNeeded() throws APIException {
        // Logged at error level on every call, whether or not the exception is then thrown.
        LoggingHelper.e(className, "Throwing exception code %s - %s", String.valueOf(errorCode), this.getMessage());
        if (needToThrow(errorAction)) { throw this; }
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * formatDescription() - static helper method that encapsulates String.format call to format message
     *
     * @param errorMessage Error message
     * @param formatArgs   Formatting arguments to be used by String.format
     * @return {@link String} that represents the formatted error string
     */
    private static String formatDescription(String errorMessage, Object... formatArgs) {
        // A null argument array or a null message skips formatting. An empty varargs array is not
        // null, so formatting still runs.
        return (formatArgs != null) && (errorMessage != null) ? String.format(errorMessage, formatArgs) : errorMessage;
    }


    // Getters

    public String getDescription() {
        // The description starts as "" and init overwrites it. The fallback to getMessage applies
        // only when a null message was passed.
        return publicDescription != null ? publicDescription : getMessage();
    }

    private static boolean needToThrow(Action action) {
        return (action != Action.Ignore);
    }


    private static class ExceptionInfo {
        String title;
        String comment;
        String body;
    }

    private static void logException(APIException exception, Throwable directCause) {
        // Non-detailed, so the logged body is just the public description. The cause chain is
        // logged separately.
        ExceptionInfo exceptionInfo = exception.getExceptionInfo(false);

        // errorCode must be non-null here and in getExceptionInfo, or toString throws.
        LoggingHelper.logException(exception.errorCode.toString(),
                exception.errorAction.toString(),
                exceptionInfo.title,
                exceptionInfo.body,
                exceptionInfo.comment);

        if (directCause != null) {
            LoggingHelper.logException(directCause);
        }
    }

    private ExceptionInfo getExceptionInfo(boolean detailed) {
        ExceptionInfo result = new ExceptionInfo();
        result.title = "";
        result.body = "";
        result.comment = this.getMessage();


        // Only the detailed form walks the cause chain. Each cause adds its message, if any, and
        // every stack frame.
        if (detailed) {
            // Message.
            StringBuilder sb = new StringBuilder(4000);

            sb.append("Error code: ");
            sb.append(this.errorCode.toString());
            sb.append("\n");

            sb.append(this.publicDescription);
            sb.append("\n");

            sb.append("Action: ");
            sb.append(this.errorAction.toString());
            sb.append("\n");

            sb.append("Comment: ");
            sb.append(result.comment);
            sb.append("\n");

            // Stack/exception hierarchy.
            Throwable currentException = getCause();
            while (null != currentException) {
                sb.append("  ...caused by\n");

                if (currentException.getMessage() != null) {
                    sb.append(currentException.getMessage());
                    sb.append("\n");
                }

                StackTraceElement[] elements = currentException.getStackTrace();
                for (StackTraceElement e : elements) {
                    sb.append(e.toString());
                    sb.append("\n");
                }

                currentException = currentException.getCause();
            }

            result.body = sb.toString();
        } else {
            result.body = publicDescription;
        }

        // The title is set in both modes, after the body.
        result.title = "Error: " + this.errorCode.toString();

        return result;
    }

}
