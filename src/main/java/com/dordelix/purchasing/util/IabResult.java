package com.dordelix.purchasing.util;

/**
 * A store response code, 0 meaning success, and a message for the log.
 */
public class IabResult {

    private final int _Response;

    private final String _Message;

    public IabResult(int response, String message) {
        this._Response = response;
        this._Message = message;
    }

    public int getResponse() {
        return this._Response;
    }

    public String getMessage() {
        return this._Message;
    }

    public boolean isSuccess() {
        return this._Response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
