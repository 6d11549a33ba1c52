package de.pridaria.model;

/**
 * What a task hands its listener: its result, or that it failed.
 */
public class HttpResult {

    private final boolean error;

    private final Object result;

    public HttpResult(boolean error, Object result) {
        this.error = error;
        this.result = result;
    }

    public boolean isError() {
        return error;
    }

    public Object getResult() {
        return result;
    }
}
