package top.ralravex.script.js

import B.f_2
import T0.b_2
import Y3.A_2
import Y3.F_2
import Y3.G_2
import Y3.H_2
import Y3.I_2
import Y3.J_2
import Y3.L_2
import Y3.N
import Y3.O_2
import Y3.T_2
import Y3.V_2
import Y3.g_2
import android.content.Context
import android.util.Log
import android.sun.security.x509.a_2
import k1.d_2
import m4.m_2
import p5.h_2
import Z3.c_2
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

open class Http(
    @JvmField protected var context: Context,
    @JvmField protected var ctx: org.mozilla.javascript.Context
) {
    /**
     * Defaults in seconds are connect 10, read 30 and write 30. createHttpClient reads these on
     * every request, so changes affect only later requests.
     */
    private var connectTimeoutSeconds: Long = 10
    private var readTimeoutSeconds: Long = 30
    private var writeTimeoutSeconds: Long = 30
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

    fun setTimeout(connectSeconds: Long, readSeconds: Long, writeSeconds: Long) {
        this.connectTimeoutSeconds = connectSeconds
        this.readTimeoutSeconds = readSeconds
        this.writeTimeoutSeconds = writeSeconds
    }

    /**
     * Sets connect, read and write to the same value, so setTimeout(5) gives 5 s for each.
     */
    fun setTimeout(seconds: Long) {
        this.connectTimeoutSeconds = seconds
        this.readTimeoutSeconds = seconds
        this.writeTimeoutSeconds = seconds
    }

    fun setScope(scope: org.mozilla.javascript.Scriptable?) {
        this.scope = scope
    }

    /**
     * Enters a Rhino Context on the current thread so callbacks can run from worker threads. The
     * exit in finally keeps enter and exit balanced even when the call throws.
     */
    private fun _callJavaScriptCallback(callback: Callable?, response: String?) {
        if (callback == null) return
        try {
            val context = org.mozilla.javascript.Context.enter()
            try {
                // Without setScope, callbacks run in a fresh standard scope and cannot see the
                // script's own globals.
                val scope = scope ?: context.initStandardObjects()
                callback.call(context, scope, scope, arrayOf(response))
            } finally {
                org.mozilla.javascript.Context.exit()
            }
        } catch (e: Exception) {
            // Callback errors are logged and swallowed, so a failing line callback does not stop
            // the stream.
            a_2.C(e, StringBuilder("调用JavaScript回调失败："), "Http")
        }
    }

    /**
     * The client is built fresh for each request so that the current timeout fields apply.
     */
    private fun createHttpClient(): L_2 {
        val builder = J_2()
        val unit = TimeUnit.SECONDS
        builder.a(connectTimeoutSeconds, unit)
        builder.b(readTimeoutSeconds, unit)
        builder.d(writeTimeoutSeconds, unit)
        return L_2(builder)
    }

    fun postStream(
        url: String,
        json: org.mozilla.javascript.Scriptable,
        headers: org.mozilla.javascript.Scriptable?,
        mCallback: Callable?,
        mEnd: Callable?
    ) {
        // Serialized with NativeJSON in the object's parent scope. The null replacer and null
        // space give compact JSON.
        val jsonStr =
            NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        val headerMap = headers?.let { ScriptUtils.toStringMap(it) }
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
        val body = T_2.create(jsonBody, JSON)
        val requestBuilder = N()
        requestBuilder.i(url)
        requestBuilder.f(body)
        headers?.forEach { (k, v) -> requestBuilder.a(k, v) }
        try {
            val request = requestBuilder.b()
            client.a(request).f().use { response ->
                if (!response.i()) {
                    // mEnd gets "HTTP " followed by response.e and response.d, and no lines are
                    // delivered.
                    _callJavaScriptCallback(mEnd, "HTTP ${response.e}: ${response.d}")
                    return
                }
                val responseBody = response.h
                responseBody ?: run {
                    _callJavaScriptCallback(mEnd, "Empty response body")
                    return
                }
                // The body is read as UTF-8 line by line, whatever charset the server declares.
                // mEnd is not called when the stream ends normally.
                BufferedReader(
                    InputStreamReader(
                        responseBody.o().S(),
                        StandardCharsets.UTF_8
                    )
                ).use { reader ->
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        // This is checked only after a line arrives, so an interrupt cannot end a
                        // read that is blocked waiting for data.
                        if (Thread.currentThread().isInterrupted) {
                            break
                        }
                        mCallback?.let { _callJavaScriptCallback(it, line) }
                    }
                }
            }
        } catch (e: IOException) {
            Log.e("Http", "流式请求失败：${e.message}")
            // mEnd may receive null here, because an IOException need not carry a message.
            mEnd?.let { _callJavaScriptCallback(it, e.message) }
        } catch (e: Exception) {
            a_2.C(e, StringBuilder("流式请求异常："), "Http")
            mEnd?.let { _callJavaScriptCallback(it, f_2.g(e, StringBuilder("Unexpected error: "))) }
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun get(url: String): String {
        return _getHeaders(url, null)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun get(url: String, headers: org.mozilla.javascript.Scriptable): String {
        return _getHeaders(url, ScriptUtils.toStringMap(headers))
    }

    /**
     * Blocks the caller until the network executor finishes. A non-success status is only logged
     * and the body is still returned. A missing body yields an empty string.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun _getHeaders(url: String, headers: Map<String, String>?): String {
        Log.d("debug", "请求了9哦")
        val executor = FloatService.getNetworkExecutor()
        return try {
            executor.submit<String> {
                val client = createHttpClient()
                val requestBuilder = N()
                requestBuilder.i(url)
                val getBuilder = requestBuilder.get()
                headers?.forEach { (k, v) -> getBuilder.a(k, v) }
                val request = getBuilder.b()
                client.a(request).f().use { response ->
                    val body = response.h?.q().orEmpty()
                    if (!response.i()) {
                        Log.d("debug", "Http.get $url HTTP ${response.e} len=${body.length}")
                    }
                    body
                }
            }.get()
        } catch (e: ExecutionException) {
            // Unwraps the worker's failure so callers see the IOException itself. Any other cause
            // is wrapped in a new IOException.
            val cause = e.cause
            if (cause is IOException) throw cause
            throw IOException(cause)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    fun getHeaders(url: String, headers: org.mozilla.javascript.Scriptable): String {
        return _getHeaders(url, ScriptUtils.toStringMap(headers))
    }

    fun post(url: String, json: org.mozilla.javascript.Scriptable): String? {
        val jsonBody = NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        Log.d("debug", "话术内容请求："+jsonBody)
        return _postHeaders(url, jsonBody, null)
    }

    fun post(url: String, json: org.mozilla.javascript.Scriptable, headers: org.mozilla.javascript.Scriptable): String? {
        val jsonBody = NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        Log.d("debug", "话术内容请求："+jsonBody)
        return _postHeaders(url, jsonBody, ScriptUtils.toStringMap(headers))
    }

    fun postHeaders(url: String, json: org.mozilla.javascript.Scriptable, headers: org.mozilla.javascript.Scriptable): String? {
        val jsonBody = NativeJSON.stringify(ctx, json.parentScope, json, null, null).toString()
        Log.d("debug", "话术内容请求："+jsonBody)
        return _postHeaders(url, jsonBody, ScriptUtils.toStringMap(headers))
    }

    /**
     * Same flow as _getHeaders, but any failure, including interruption, returns null instead of
     * throwing.
     */
    fun _postHeaders(url: String, jsonBody: String, headers: Map<String, String>?): String? {
        Log.d("debug", "json:"+jsonBody)
        val executor = FloatService.getNetworkExecutor()
        return try {
            executor.submit<String> {
                val client = createHttpClient()
                val body = T_2.create(jsonBody, JSON)
                val requestBuilder = N()
                requestBuilder.i(url)
                requestBuilder.f(body)
                headers?.forEach { (k, v) -> requestBuilder.a(k, v) }
                val request = requestBuilder.b()
                client.a(request).f().use { response ->
                    val body = response.h?.q().orEmpty()
                    if (!response.i()) {
                        Log.d("debug", "Http.post $url HTTP ${response.e} len=${body.length}")
                    }
                    body
                }
            }.get()
        } catch (e: Exception) {
            Log.d("debug", "异常了："+e.message)

            null
        }
    }

    @Throws(IOException::class)
    fun download(url: String, path: String): String {
        return downloadHeaders(url, path, null)
    }

    @Throws(IOException::class)
    fun download(url: String, path: String, hea: org.mozilla.javascript.Scriptable): String {
        return downloadHeaders(url, path, ScriptUtils.toStringMap(hea))
    }


    /**
     * Runs on the calling thread, unlike get and post. Returns the absolute path of the written
     * file.
     */
    @Throws(IOException::class)
    fun downloadHeaders(url: String, path: String, headers: Map<String, String>?): String {
        val client = createHttpClient()
        val requestBuilder = N()
        requestBuilder.i(url)
        headers?.forEach { (key, value) ->
            requestBuilder.a(key, value)
        }
        try {
            client.a(requestBuilder.b()).f().use { response ->
                if (!response.i()) throw IOException("Unexpected code $response")
                val responseBody = response.h ?: throw IOException("Empty response body")
                val file = File(path)
                val parent = file.parentFile
                if (parent != null && !parent.exists()) {
                    // A failed mkdirs is only logged. FileOutputStream below then fails with an
                    // IOException.
                    if (!parent.mkdirs()) {
                        Log.w("Http", "创建目录失败：${parent.absolutePath}")
                    }
                }
                // Copies in 8192-byte chunks, so a large file is never held in memory whole. An
                // existing file at path is overwritten.
                responseBody.o().S().use { inputStream ->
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
            // Rethrown after logging, so callers still see the failure.
            throw e
        }
    }

    /**
     * Every file becomes an octet-stream part whose field name and filename are both the file's
     * name. Two files with the same name give two parts with the same field name. Results reach
     * httpCallback only through the object passed to call.e.
     */
    fun postFile(url: String, files: MutableList<File>, params: MutableMap<String, String>, httpCallback: HttpCallback) {
        val builder = d_2(3)
        builder.v(I_2.f)
        @Suppress("UNCHECKED_CAST")
        val parts = builder.e as ArrayList<H_2>
        for (file in files) {
            val mHeaders: A_2 = b_2.S(
                arrayOf(
                    "Content-Disposition",
                    "form-data; name=\"" + file.getName() + "\"; filename=\"" + file.getName() + "\""
                )
            )
            val mBody: T_2 = T_2.create(file, F_2.b("application/octet-stream"))
            if (mHeaders.a("Content-Type") != null) {
                throw IllegalArgumentException("Unexpected header: Content-Type")
            }
            if (mHeaders.a("Content-Length") != null) {
                throw IllegalArgumentException("Unexpected header: Content-Length")
            }
            parts.add(H_2(mHeaders, mBody))
        }
        for (key in params.keys) {
            val value = params[key]!!
            builder.d(key, value)
        }
        if (parts.isEmpty()) {
            throw IllegalStateException("Multipart body must have at least one part.")
        }
        val requestBody: I_2 = I_2(builder.c as m_2, builder.d as G_2, c_2.x(parts))
        val requestBuilder = N()
        requestBuilder.i(url)
        requestBuilder.f(requestBody)
        val request: O_2 = requestBuilder.b()

        val call: Y3.f_2 = createHttpClient().a(request)
        call.e(object : g_2 {
            override fun onFailure(call: Y3.f_2, e: IOException) {
                try {
                    // If httpCallback.fail throws, the error is rethrown as a RuntimeException on
                    // the thread that delivers the callback.
                    httpCallback.fail(e.message)
                } catch (ex: Exception) {
                    throw RuntimeException(ex)
                }
            }

            override fun onResponse(call: Y3.f_2, response: V_2) {
                // A non-success response throws here, so httpCallback.success only ever sees
                // successful responses.
                if (!response.i()) throw IOException("Unexpected code $response")
                try {
                    httpCallback.success(response)
                } catch (e: Exception) {
                    throw RuntimeException(e)
                }
            }
        })
    }


    /**
     * Same as the headers overload, but sends no extra headers.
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

    fun _postStreamHeaders(
        url: String,
        jsonBody: String,
        headers: Map<String, String>?,
        mCallback: Callable?,
        mEnd: Callable?
    ) {
        // postStreamInternal takes the body before url and mEnd before mCallback, so keep this
        // argument order when editing.
        h_2.a(Runnable { postStreamInternal(jsonBody, url, headers, mEnd, mCallback) })
    }

    companion object {
        /**
         * Content type shared by every JSON request body.
         */
        private val JSON: G_2
        
        init {
            JSON = F_2.a("application/json; charset=utf-8")
        }
    }
}
