/*
 * Gives Rhino scripts HTTP access through OkHttp: blocking GET and JSON POST calls, a streaming
 * POST that feeds each response line to a JavaScript callback, a file download to a path, and an
 * asynchronous multipart upload. Every request builds a fresh OkHttpClient from the three timeout
 * fields, so a setter affects only requests started after it. GET and POST hand the work to
 * FloatService's network executor and block on the Future. Streaming runs on BackgroundExecutor
 * and reports through _callJavaScriptCallback, which uses the scope from setScope or else a new
 * standard scope. Download runs on the calling thread, while postFile returns at once and reports
 * through HttpCallback.
 */
package top.ralravex.script.js

import Messages.ErrorFormatter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import android.content.Context
import android.util.Log
import executor.BackgroundExecutor
import top.ralravex.script.func.ScriptUtils
import top.ralravex.script.js.interfaces.HttpCallback
import top.ralravex.script.service.FloatService
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.mozilla.javascript.Callable
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable

/**
 * ctx is the Rhino context that the post and postStream overloads pass to NativeJSON.stringify.
 * context holds the Android Context and, being protected, stays reachable from subclasses.
 */
open class Http(
    @JvmField protected var context: Context,
    @JvmField protected var ctx: org.mozilla.javascript.Context
) {
    /**
     * All three timeouts are in seconds and are read only when createHttpClient builds a client.
     * The defaults are 10 s connect and 30 s read and write, and OkHttp treats 0 as no timeout.
     */
    private var connectTimeoutSeconds: Long = 10
    private var readTimeoutSeconds: Long = 30
    private var writeTimeoutSeconds: Long = 30
    /**
     * Scope that JavaScript callbacks run in. While it is null, each callback gets a newly
     * initialised standard scope.
     */
    @JvmField
    protected var scope: org.mozilla.javascript.Scriptable? = null
    fun setConnectTimeout(seconds: Long) {
        this.connectTimeoutSeconds = seconds
    }

    fun setReadTimeout(seconds: Long) {
        this.readTimeoutSeconds = seconds
    }

    fun setWriteTimeout(seconds: Long) {
        this.writeTimeoutSeconds = seconds
    }

    /**
     * Sets the three timeouts one by one. The single-argument overload below sets all three to one
     * value, so setTimeout(5) gives 5 s connect, read and write.
     */
    fun setTimeout(connectSeconds: Long, readSeconds: Long, writeSeconds: Long) {
        this.connectTimeoutSeconds = connectSeconds
        this.readTimeoutSeconds = readSeconds
        this.writeTimeoutSeconds = writeSeconds
    }

    fun setTimeout(seconds: Long) {
        this.connectTimeoutSeconds = seconds
        this.readTimeoutSeconds = seconds
        this.writeTimeoutSeconds = seconds
    }

    fun setScope(scope: org.mozilla.javascript.Scriptable?) {
        this.scope = scope
    }

    /**
     * A null callback does nothing. Otherwise Context.enter binds a Rhino context to the calling
     * thread, the finally block always pairs it with exit, and the callback receives the response
     * string as its only argument, with the same scope object passed as both scope and this. An
     * exception thrown by the callback is logged and not rethrown, so the stream loop keeps
     * reading after a failing callback.
     */
    private fun _callJavaScriptCallback(callback: Callable?, response: String?) {
        if (callback == null) return
        try {
            val context = org.mozilla.javascript.Context.enter()
            try {
                val scope = scope ?: context.initStandardObjects()
                callback.call(context, scope, scope, arrayOf(response))
            } finally {
                org.mozilla.javascript.Context.exit()
            }
        } catch (e: Exception) {
            ErrorFormatter.logError(e, StringBuilder("调用JavaScript回调失败："), "Http")
        }
    }

    /**
     * A new client is built for every request, so changes to the timeout fields take effect on the
     * next call, not on calls already running.
     */
    private fun createHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        val unit = TimeUnit.SECONDS
        builder.connectTimeout(connectTimeoutSeconds, unit)
        builder.readTimeout(readTimeoutSeconds, unit)
        builder.writeTimeout(writeTimeoutSeconds, unit)
        return builder.build()
    }

    /**
     * Serialises json with NativeJSON.stringify using its parent scope, converts headers to a map,
     * and returns immediately. Response lines and errors arrive later through mCallback and mEnd.
     */
    fun postStream(
        url: String,
        json: org.mozilla.javascript.Scriptable,
        headers: org.mozilla.javascript.Scriptable?,
        mCallback: Callable?,
        mEnd: Callable?
    ) {
        val jsonStr =
            NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        val headerMap = headers?.let { ScriptUtils.scriptableToMap(it) }
        _postStreamHeaders(url, jsonStr, headerMap, mCallback, mEnd)
    }

    // Sends each response line to mCallback; failures are reported to mEnd.
    private fun postStreamInternal(
        jsonBody: String,
        url: String,
        headers: Map<String, String>?,
        mEnd: Callable?,
        mCallback: Callable?
    ) {
        val client = createHttpClient()
        val body = jsonBody.toRequestBody(JSON)
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        requestBuilder.post(body)
        headers?.forEach { (k, v) -> requestBuilder.addHeader(k, v) }
        try {
            val request = requestBuilder.build()
            // execute blocks the background thread until headers arrive. use closes the response
            // on every exit path, including the early returns below.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // mEnd gets "HTTP " followed by response.code and response.message, and no lines are
                    // delivered.
                    _callJavaScriptCallback(mEnd, "HTTP ${response.code}: ${response.message}")
                    return
                }
                val responseBody = response.body
                responseBody ?: run {
                    _callJavaScriptCallback(mEnd, "Empty response body")
                    return
                }
                // Reads the body as UTF-8 line by line. readLine drops line terminators, so a body
                // of "a\nb\n" gives two callbacks, "a" and then "b". mEnd is not called when the
                // stream ends normally; only failures reach it.
                BufferedReader(
                    InputStreamReader(
                        responseBody.source().inputStream(),
                        StandardCharsets.UTF_8
                    )
                ).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // Checked before each line, so an interrupted worker stops delivering
                        // lines and leaves without calling mEnd.
                        if (Thread.currentThread().isInterrupted) {
                            break
                        }
                        mCallback?.let { _callJavaScriptCallback(it, line) }
                    }
                }
            }
        } catch (e: IOException) {
            // Connect, timeout and read failures land here. mEnd receives e.message, which can be
            // null.
            Log.e("Http", "流式请求失败：${e.message}")
            mEnd?.let { _callJavaScriptCallback(it, e.message) }
        } catch (e: Exception) {
            // Any other exception is logged, and mEnd receives the text that
            // ErrorFormatter.appendMessage builds from the "Unexpected error: " prefix.
            ErrorFormatter.logError(e, StringBuilder("流式请求异常："), "Http")
            mEnd?.let { _callJavaScriptCallback(it, ErrorFormatter.appendMessage(e, StringBuilder("Unexpected error: "))) }
        }
    }

    /**
     * Blocking GET with no extra headers, handled by _getHeaders.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun get(url: String): String {
        return _getHeaders(url, null)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun get(url: String, headers: org.mozilla.javascript.Scriptable): String {
        return _getHeaders(url, ScriptUtils.scriptableToMap(headers))
    }

    /**
     * Submits the request to FloatService's network executor and blocks in get() until it
     * finishes, so the caller waits for the whole body. A non-success status is only logged: its
     * body is returned as for a 2xx response, and a missing body gives an empty string. An
     * IOException from the worker is rethrown as it is, any other cause is wrapped in a new
     * IOException, and an InterruptedException from get() propagates.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun _getHeaders(url: String, headers: Map<String, String>?): String {
        Log.d("debug", "请求了9哦")
        val executor = FloatService.getNetworkExecutor()
        return try {
            executor.submit<String> {
                val client = createHttpClient()
                val requestBuilder = Request.Builder()
                requestBuilder.url(url)
                // get() returns the same builder, so headers added to getBuilder land on
                // requestBuilder.
                val getBuilder = requestBuilder.get()
                headers?.forEach { (k, v) -> getBuilder.addHeader(k, v) }
                val request = getBuilder.build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        Log.d("debug", "Http.get $url HTTP ${response.code} len=${body.length}")
                    }
                    body
                }
            }.get()
        } catch (e: ExecutionException) {
            val cause = e.cause
            if (cause is IOException) throw cause
            throw IOException(cause)
        }
    }

    /**
     * Same as the two-argument get.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun getHeaders(url: String, headers: org.mozilla.javascript.Scriptable): String {
        return _getHeaders(url, ScriptUtils.scriptableToMap(headers))
    }

    /**
     * Serialises json and posts it without extra headers. The result is null on any failure.
     */
    fun post(url: String, json: org.mozilla.javascript.Scriptable): String? {
        val jsonBody = NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        Log.d("debug", "话术内容请求："+jsonBody)
        return _postHeaders(url, jsonBody, null)
    }

    fun post(url: String, json: org.mozilla.javascript.Scriptable, headers: org.mozilla.javascript.Scriptable): String? {
        val jsonBody = NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        Log.d("debug", "话术内容请求："+jsonBody)
        return _postHeaders(url, jsonBody, ScriptUtils.scriptableToMap(headers))
    }

    /**
     * Identical to the three-argument post overload.
     */
    fun postHeaders(url: String, json: org.mozilla.javascript.Scriptable, headers: org.mozilla.javascript.Scriptable): String? {
        val jsonBody = NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        Log.d("debug", "话术内容请求："+jsonBody)
        return _postHeaders(url, jsonBody, ScriptUtils.scriptableToMap(headers))
    }

    /**
     * Works like _getHeaders but posts jsonBody as application/json. Exceptions from submitting
     * the request or from waiting on it all end as a null return, so the caller can't tell the
     * causes apart. A non-success status still returns its body. An InterruptedException restores
     * the thread's interrupt flag before null is returned.
     */
    fun _postHeaders(url: String, jsonBody: String, headers: Map<String, String>?): String? {
        Log.d("debug", "json:"+jsonBody)
        val executor = FloatService.getNetworkExecutor()
        return try {
            executor.submit<String> {
                val client = createHttpClient()
                val body = jsonBody.toRequestBody(JSON)
                val requestBuilder = Request.Builder()
                requestBuilder.url(url)
                requestBuilder.post(body)
                headers?.forEach { (k, v) -> requestBuilder.addHeader(k, v) }
                val request = requestBuilder.build()
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        Log.d("debug", "Http.post $url HTTP ${response.code} len=${body.length}")
                    }
                    body
                }
            }.get()
        } catch (e: Exception) {
            if (e is InterruptedException) Thread.currentThread().interrupt()
            Log.d("debug", "异常了："+e.message)

            null
        }
    }

    /**
     * Download without extra headers, handled by downloadHeaders.
     */
    @Throws(IOException::class)
    fun download(url: String, path: String): String {
        return downloadHeaders(url, path, null)
    }

    @Throws(IOException::class)
    fun download(url: String, path: String, hea: org.mozilla.javascript.Scriptable): String {
        return downloadHeaders(url, path, ScriptUtils.scriptableToMap(hea))
    }


    /**
     * Runs on the calling thread with no executor, blocking it for the whole transfer. A
     * non-success status or a null body throws IOException. Otherwise the body is copied in
     * 8192-byte chunks to path, replacing any existing file, and the file's absolute path is
     * returned.
     */
    @Throws(IOException::class)
    fun downloadHeaders(url: String, path: String, headers: Map<String, String>?): String {
        val client = createHttpClient()
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        headers?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        try {
            client.newCall(requestBuilder.build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
                val responseBody = response.body ?: throw IOException("Empty response body")
                val file = File(path)
                val parent = file.parentFile
                // Missing parent directories are created. A failed mkdirs is only logged; if the
                // directory is still absent, FileOutputStream then throws FileNotFoundException,
                // which is an IOException.
                if (parent != null && !parent.exists()) {
                    if (!parent.mkdirs()) {
                        Log.w("Http", "创建目录失败：${parent.absolutePath}")
                    }
                }
                responseBody.source().inputStream().use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                        }
                        outputStream.flush()
                    }
                }
                return file.absolutePath
            }
        } catch (e: IOException) {
            Log.e("Http", "下载文件失败：${e.message}")
            throw e
        }
    }

    /**
     * Every file becomes an octet-stream part whose field name and filename are both the file's
     * name. Two files with the same name give two parts with the same field name. Results reach
     * httpCallback only through the object passed to call.enqueue.
     */
    fun postFile(url: String, files: MutableList<File>, params: MutableMap<String, String>, httpCallback: HttpCallback) {
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        for (file in files) {
            val mHeaders: Headers = Headers.headersOf(
                *arrayOf(
                    "Content-Disposition",
                    "form-data; name=\"" + file.getName() + "\"; filename=\"" + file.getName() + "\""
                )
            )
            val mBody: RequestBody = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
            if (mHeaders["Content-Type"] != null) {
                throw IllegalArgumentException("Unexpected header: Content-Type")
            }
            if (mHeaders["Content-Length"] != null) {
                throw IllegalArgumentException("Unexpected header: Content-Length")
            }
            builder.addPart(mHeaders, mBody)
        }
        // Plain form fields follow all file parts, in the map's iteration order.
        for (key in params.keys) {
            val value = params[key]!!
            builder.addFormDataPart(key, value)
        }
        // build() throws IllegalStateException when there is no part.
        val requestBody: MultipartBody = builder.build()
        val requestBuilder = Request.Builder()
        requestBuilder.url(url)
        requestBuilder.post(requestBody)
        val request: Request = requestBuilder.build()

        // enqueue returns at once, and OkHttp runs the call and the callbacks below on its
        // dispatcher threads.
        val call: Call = createHttpClient().newCall(request)
        call.enqueue(object : Callback {
            // An exception thrown by httpCallback is wrapped in RuntimeException and rethrown on
            // the dispatcher thread.
            override fun onFailure(call: Call, e: IOException) {
                try {
                    httpCallback.fail(e.message)
                } catch (ex: Exception) {
                    throw RuntimeException(ex)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-success response is closed and reported to httpCallback.fail, so
                // httpCallback.success only ever sees successful responses.
                if (!response.isSuccessful) {
                    response.close()
                    try {
                        httpCallback.fail("Unexpected code $response")
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                    return
                }
                try {
                    // The successful response is handed over still open, so httpCallback.success
                    // owns it and must read and close it.
                    httpCallback.success(response)
                } catch (e: Exception) {
                    throw RuntimeException(e)
                }
            }
        })
    }


    /**
     * Same as the five-argument postStream but sends no extra headers.
     */
    fun postStream(
        url: String,
        json: org.mozilla.javascript.Scriptable,
        mCallback: Callable?,
        mEnd: Callable?
    ) {
        val jsonStr =
            NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        _postStreamHeaders(url, jsonStr, null, mCallback, mEnd)
    }

    /**
     * Queues the work on BackgroundExecutor and returns immediately. postStreamInternal takes mEnd
     * before mCallback, the reverse of this method's order, so the argument order here must be
     * kept.
     */
    fun _postStreamHeaders(
        url: String,
        jsonBody: String,
        headers: Map<String, String>?,
        mCallback: Callable?,
        mEnd: Callable?
    ) {
        BackgroundExecutor.execute(Runnable { postStreamInternal(jsonBody, url, headers, mEnd, mCallback) })
    }

    companion object {
        /**
         * Media type for every JSON body sent by the post and postStream methods, built once when
         * the companion object is initialised.
         */
        private val JSON: MediaType
        
        init {
            JSON = "application/json; charset=utf-8".toMediaType()
        }
    }
}
