package top.ralravex.script.js.interfaces;

/**
 * Result of Cos.uploadAsync. Scripts pass a JS object with success and fail, which Rhino turns
 * into this interface.
 */
public interface CosCallback {
    void success(String url);

    void fail(String msg);
}
