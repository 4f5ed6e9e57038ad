package com.rensatix.android.first_etz;

/**
 * Enumeration for types of errors that can occur when trying to update real-time data.
 */
public enum ErrorType {
    NONE,
    TIMEOUT,
    IO,
    PARSE,
    LOCKED;

    /**
     * Gets the associated error message
     *
     * @return a human-readable error message string
     */
    public String getMessage() {
        // NONE and LOCKED fall to the default and return an empty string. Only TIMEOUT, IO and
        // PARSE produce text meant for the user.
        String message;
        switch (this) {
            case TIMEOUT:
                message = "The server was unable to be contacted. Please check your internet connection.";
                break;
            case IO:
                message = "Information could not be retrieved from the server. Please check your internet connection.";
                break;
            case PARSE:
                message = "Information could not be properly retrieved from the server. Please check your internet connection.";
                break;
            default:
                message = "";
                break;
        }
        return message;
    }
}
