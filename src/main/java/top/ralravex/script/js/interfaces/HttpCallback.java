package top.ralravex.script.js.interfaces;

import okhttp3.Response;

/**
 * Result of Http.postFile: the successful response, or the failure message.
 */
public interface HttpCallback {
    void success(Response response) throws Exception;

    void fail(String msg) throws Exception;
}
