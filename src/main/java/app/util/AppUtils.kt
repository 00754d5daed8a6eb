/*
 * Collects unrelated helpers in one abstract class: abstract view-state setters left to
 * subclasses, two view helpers with a fallback path, and a companion of static functions. The
 * static side parses okhttp protocol names, wraps sockets and streams as okio sources and sinks,
 * packs ints and longs into byte arrays in either byte order, gzips and Base64-encodes text,
 * hashes with SHA-1 and checks strings for blankness. Statistic records go through
 * loadStatisticRecord, a change to the returned map, then saveStatisticRecord; the three record
 * functions are @Synchronized so one load-modify-save cycle does not interleave with another.
 * Companion flags are shared, so a view fallback chosen once holds for every instance.
 */
package app.util

import android.content.Context
import android.provider.Settings
import android.text.InputFilter
import android.text.TextUtils
import android.text.method.TransformationMethod
import android.util.Base64
import android.util.Log
import android.view.View
import com.google.android.accessibility.selecttospeak.SelectToSpeakService
import okhttp3.Protocol
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.GZIPOutputStream
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okio.BufferedSink
import okio.BufferedSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONArray
import org.mozilla.javascript.Context as JsContext
import org.mozilla.javascript.Function
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import top.ralravex.script.func.ActionDialogListener
import top.ralravex.script.func.PermissionHelper

abstract class AppUtils {

    abstract fun setEnabledState(enabled: Boolean)

    abstract fun setVisibleState(visible: Boolean)

    abstract fun setPressedState(pressed: Boolean)

    abstract fun setFocusState(focused: Boolean)

    abstract fun setLayoutMode(layoutMode: Int)

    /**
     * Tries setTransitionAlpha first; the first NoSuchMethodError clears the shared canUseAlphaApi
     * flag, so this call and every later one, on any view, go straight to setAlpha.
     */
    open fun setViewAlpha(view: View, f: Float) {
        if (canUseAlphaApi) {
            try {
                view.setTransitionAlpha(f)
                return
            } catch (unused: NoSuchMethodError) {
                canUseAlphaApi = false
            }
        }
        view.setAlpha(f)
    }

    /**
     * Looks up the private mViewFlags field by reflection only on the first call and caches it in
     * the companion; if the lookup fails, the field stays null and later calls do nothing.
     */
    open fun setViewFlags(view: View, i: Int) {
        var i = i
        if (!viewFlagsFieldFetched) {
            try {
                viewFlagsField = View::class.java.getDeclaredField("mViewFlags")
                val field: Field? = viewFlagsField
                if (field != null) {
                    field.setAccessible(true)
                }
            } catch (unused: NoSuchFieldException) {
                Log.i("ViewUtilsApi19", "fetchViewFlagsField: ")
            }
            // Set even when the lookup failed, so a missing field is never searched for again.
            viewFlagsFieldFetched = true
        }
        val field2: Field? = viewFlagsField
        if (field2 != null) {
            try {
                // Replaces the visibility bits (mask 0xC) of mViewFlags with the given value
                i = (((12 or i) xor -1) and field2.getInt(view)) or i
                field2.setInt(view, i)
            } catch (unused2: IllegalAccessException) {
            }
        }
    }

    abstract fun setTransformationMethod(method: TransformationMethod?): TransformationMethod?

    abstract fun filterInputs(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun getMode(): Int

    /**
     * Reads alpha through the same one-way fallback as setViewAlpha and shares its flag, so a
     * failure in either method switches both to the plain alpha property.
     */
    open fun getViewAlpha(view: View): Float {
        if (canUseAlphaApi) {
            try {
                return view.getTransitionAlpha()
            } catch (unused: NoSuchMethodError) {
                canUseAlphaApi = false
            }
        }
        return view.getAlpha()
    }

    abstract fun isActive(): Boolean

    abstract fun isRunning(): Boolean

    companion object {
        /**
         * Starts true and only ever turns false, after a NoSuchMethodError from a transition-alpha
         * call.
         */
        @JvmField
        var canUseAlphaApi: Boolean = true

        @JvmField
        var viewFlagsField: Field? = null

        /**
         * Guards the one-time reflective lookup; it is true even when viewFlagsField is still
         * null.
         */
        @JvmField
        var viewFlagsFieldFetched: Boolean = false

        /**
         * Matches exact, case-sensitive names, so "HTTP/1.1" or "H2" fall to the IOException
         * branch just like an unknown name.
         */
        @JvmStatic
        @kotlin.jvm.Throws(IOException::class)
        fun parseProtocol(protocol: String): Protocol {
            return if (protocol == "http/1.0") {
                Protocol.HTTP_1_0
            } else if (protocol == "http/1.1") {
                Protocol.HTTP_1_1
            } else if (protocol == "h2_prior_knowledge") {
                Protocol.H2_PRIOR_KNOWLEDGE
            } else if (protocol == "h2") {
                Protocol.HTTP_2
            } else if (protocol == "spdy/3.1") {
                Protocol.SPDY_3
            } else if (protocol == "quic") {
                Protocol.QUIC
            } else {
                throw IOException("Unexpected protocol: $protocol")
            }
        }

        @JvmStatic
        @kotlin.jvm.Throws(IOException::class)
        fun openSocketSink(socket: Socket): Sink {
            // The sink writes to the socket's output stream under a timeout built from this socket.
            return socket.sink()
        }

        /**
         * Returns an unbuffered Source over the stream; pass it to wrapSource when line or typed
         * reads are needed.
         */
        @JvmStatic
        fun openBufferedSource(input: InputStream): Source {
            return input.source()
        }

        @JvmStatic
        @kotlin.jvm.Throws(IOException::class)
        fun openSocketSource(socket: Socket): Source {
            return socket.source()
        }

        /**
         * Reads four bytes at i as little-endian: the byte at i is lowest. Bytes 01 00 00 00 give
         * 1, and FF FF FF FF give -1; only the top byte is unmasked because shl 24 pushes its sign
         * bits out.
         */
        @JvmStatic
        fun readIntLe(i: Int, bArr: ByteArray): Int {
            val j = i + 3
            return (bArr[j].toInt() shl 24) or (bArr[i + 2].toInt() and 255 shl 16) or (bArr[i].toInt() and 255) or (bArr[i + 1].toInt() and 255 shl 8)
        }

        /**
         * Writes the high 32 bits at i and the low 32 bits at i + 4, so eight bytes come out
         * big-endian. Note that the array comes first here, while the int writers take the value
         * first.
         */
        @JvmStatic
        fun writeLongBe(bArr: ByteArray, i: Int, j: Long) {
            writeIntBe((j ushr 32).toInt(), i, bArr)
            writeIntBe((j and 0xFFFFFFFFL).toInt(), i + 4, bArr)
        }

        /**
         * Big-endian: 0x01020304 written at offset 0 yields bytes 01 02 03 04; needs four free
         * bytes from i2 or it throws ArrayIndexOutOfBoundsException.
         */
        @JvmStatic
        fun writeIntBe(i: Int, i2: Int, bArr: ByteArray) {
            bArr[i2] = (i ushr 24).toByte()
            bArr[i2 + 1] = (i ushr 16).toByte()
            bArr[i2 + 2] = (i ushr 8).toByte()
            bArr[i2 + 3] = i.toByte()
        }

        /**
         * Mirror of writeIntBe: 0x01020304 yields 04 03 02 01, and readIntLe on the same offset
         * gives the value back.
         */
        @JvmStatic
        fun writeIntLe(i: Int, i2: Int, bArr: ByteArray) {
            bArr[i2] = i.toByte()
            bArr[i2 + 1] = (i ushr 8).toByte()
            bArr[i2 + 2] = (i ushr 16).toByte()
            bArr[i2 + 3] = (i ushr 24).toByte()
        }


        /**
         * Returns true if [method] may have a request body.
         */
        @JvmStatic
        fun permitsRequestBody(method: String): Boolean {
            // Comparison is case-sensitive, so "get" or "head" are treated as allowing a body.
            return !(method == "GET" || method == "HEAD")
        }

        /**
         * Output is Base64 of a 4-byte little-endian length prefix followed by the gzip stream;
         * any exception yields an empty string instead of propagating.
         */
        @JvmStatic
        fun gzipBase64(data: String): String {
            return try {
                // The prefix holds data.length, the count of UTF-16 chars, not the count of UTF-8
                // bytes that are gzipped.
                val originalLengthBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array()
                val byteArrayOutputStream = ByteArrayOutputStream(data.length)
                val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
                gzipOutputStream.write(data.toByteArray(charset("UTF-8")))
                // The gzip stream must be closed before its bytes are read, because closing writes
                // the trailer that holds the CRC and size.
                gzipOutputStream.close()
                byteArrayOutputStream.close()
                val originalLengthBytes2 = ByteArray(byteArrayOutputStream.toByteArray().size + 4)
                System.arraycopy(originalLengthBytes, 0, originalLengthBytes2, 0, 4)
                System.arraycopy(byteArrayOutputStream.toByteArray(), 0, originalLengthBytes2, 4, byteArrayOutputStream.toByteArray().size)
                // Flag 8 is Base64.URL_SAFE; NO_WRAP is not set, so long output still gets line
                // breaks.
                Base64.encodeToString(originalLengthBytes2, 8)
            } catch (e: java.lang.Exception) {
                ""
            }
        }

        /**
         * Skips silently when context or tradeNo is missing; a blank outTradeNo is replaced by a
         * random UUID, so such calls always add a new key.
         */
        @JvmStatic
        @Synchronized
        fun addStatisticRecord(context: Context?, tradeNo: String?, outTradeNo: String?) {
            if (context == null) {
                return
            }
            if (tradeNo.isNullOrEmpty()) {
                return
            }
            var newOutTradeNo = outTradeNo
            if (TextUtils.isEmpty(newOutTradeNo)) {
                newOutTradeNo = UUID.randomUUID().toString()
            }
            val record: ActivityHolder = loadStatisticRecord(context)
            // Clears only once the map holds more than 20 entries: with 21 stored, the next call
            // empties the map and leaves just the new pair, so the count runs from 1 up to 21
            // again.
            if (record.records.size > 20) {
                record.records.clear()
            }
            // Keyed by outTradeNo, so reusing an outTradeNo overwrites its earlier tradeNo instead
            // of adding a second entry.
            record.records.put(newOutTradeNo, tradeNo)
            saveStatisticRecord(context, record)
        }


        /**
         * Builds the map from a JSON array of two-element arrays, each read as [outTradeNo,
         * tradeNo]; if an element fails to parse, the pairs read before it are kept and the rest
         * are dropped.
         */
        @JvmStatic
        @Synchronized
        fun loadStatisticRecord(context: Context): ActivityHolder {
            try {
                val jsonStr =
                    com.alipay.sdk.m.y.m.a(null, context, "alipay_cashier_statistic_record", null);
                // An empty or missing stored string, or any failure outside the parse loop, gives
                // ActivityHolder(0, false) instead of a parsed record.
                if (!TextUtils.isEmpty(jsonStr)) {
                    val record = ActivityHolder();
                    record.records = LinkedHashMap();
                    try {
                        val jsonArray = JSONArray(jsonStr);
                        // LinkedHashMap keeps the stored order, so saving the record back writes
                        // pairs in the same order.
                        for (i in 0 until jsonArray.length()) {
                            val jo = jsonArray.getJSONArray(i);
                            val outTradeNo = jo.getString(0);
                            val tradeNo = jo.getString(1);
                            record.records.put(outTradeNo, tradeNo);
                        }
                    } catch (e: Throwable) {
                        com.alipay.sdk.m.y.g.a(e);
                    }
                    return record;
                }
                return ActivityHolder(0, false)
            } catch (e: Throwable) {
                com.alipay.sdk.m.y.g.a(e)
            }
            return ActivityHolder(0, false)
        }

        /**
         * Any exception from toJson or the store call is passed to g.a and not rethrown, so
         * callers cannot tell that a save failed.
         */
        @JvmStatic
        @Synchronized
        fun saveStatisticRecord(context: Context, record: ActivityHolder) {
            try {
                val jsonValue = record.toJson();
                com.alipay.sdk.m.y.m.b(null, context, "alipay_cashier_statistic_record", jsonValue);
            } catch (e: Throwable) {
                com.alipay.sdk.m.y.g.a(e);
            }
        }


        /**
         * Deletes every entry whose value equals tradeNo; one tradeNo may sit under several
         * outTradeNo keys.
         */
        @JvmStatic
        @Synchronized
        fun removeStatisticRecords(context: Context?, tradeNo: String?) {
            if (context == null) {
                return;
            }
            if (tradeNo.isNullOrEmpty()) {
                return;
            }

            val record: ActivityHolder = loadStatisticRecord(context)
            if (record.records.isEmpty()) return

            try {
                // Keys are gathered first and removed in a second loop, because removing from the
                // map while iterating its entries would throw ConcurrentModificationException.
                val removeKeys: MutableList<String> = mutableListOf()
                for ((k, v) in record.records.entries) {
                    if (tradeNo == v) {
                        removeKeys.add(k)
                    }
                }
                for (k in removeKeys) {
                    record.records.remove(k)
                }
                saveStatisticRecord(context, record)
                removeKeys.size
            } catch (e: Throwable) {
                com.alipay.sdk.m.y.g.a(e)
                record.records.size
                // On any failure the stored record is overwritten with ActivityHolder(0, false),
                // so all entries are dropped, not just the matching ones.
                saveStatisticRecord(context, ActivityHolder(0, false))
            }
        }

        /**
         * Returns "" both when params is null and when the key is absent or maps to null.
         */
        @JvmStatic
        fun getOrEmpty(key: String, params: Map<String?, String?>?): String {
            if (params == null) {
                return ""
            }
            val value = params[key]
                ?: return ""
            return value
        }


        /**
         * Blank input, including null and whitespace-only strings, returns null; otherwise the
         * result is 40 lowercase hex chars, and a digest failure also gives null.
         */
        @JvmStatic
        fun sha1Hex(value: String?): String? {
            try {
                if (isBlank(value)) {
                    return null;
                }
                val md = MessageDigest.getInstance("SHA-1");
                md.update(value!!.toByteArray(charset("UTF-8")));
                val digest = md.digest();
                val result = StringBuilder();
                // %02x on a Byte prints its unsigned value, so a byte of -1 becomes "ff" rather
                // than a longer sign-extended form.
                for (i in 0 until digest.size) {
                    result.append(String.format("%02x", digest[i]));
                }
                return result.toString();
            } catch (t: Exception) {
            }
            return null;
        }

        /**
         * Big-endian counterpart of readIntLe: bytes 00 00 01 00 give 256.
         */
        @JvmStatic
        fun readIntBe(i: Int, bArr: ByteArray): Int {
            val j = i + 3
            return (bArr[j].toInt() and 255) or (bArr[i + 2].toInt() and 255 shl 8) or (bArr[i].toInt() shl 24) or (bArr[i + 1].toInt() and 255 shl 16)
        }

        @JvmStatic
        fun readLongBe(i: Int, bArr: ByteArray): Long {
            // Each half is masked with 0xFFFFFFFF before combining, because a negative int would
            // otherwise sign-extend into the upper 32 bits; bytes 00 00 00 00 FF FF FF FF give
            // 4294967295 rather than -1.
            return (readIntBe(i + 4, bArr).toLong() and 4294967295L) or ((readIntBe(i, bArr).toLong() and 4294967295L) shl 32)
        }

        /**
         * Adds an okio buffer so reads can be served from memory in chunks instead of one call to
         * the source per read.
         */
        @JvmStatic
        fun wrapSource(source: Source): BufferedSource {
            return source.buffer()
        }


        @JvmStatic
        fun wrapSink(sink: Sink): BufferedSink {
            return sink.buffer()
        }

        /**
         * Null context returns null before anything is created; otherwise the l0.b instance is
         * built at most once and returned on every later call.
         */
        @JvmStatic
        fun getCacheInstance(context: Context?, t: String?): com.alipay.sdk.m.l0.a? {
            if (context == null) {
                return null;
            };
            // Only the i0.c.d creation is inside the lock; the l0.b.a check and assignment are
            // outside it.
            if (com.alipay.sdk.m.l0.b.a == null) {
                // t is used only when com.alipay.sdk.m.i0.c.d is first created. Later calls reuse
                // that instance and ignore t.
                var ins: com.alipay.sdk.m.i0.c?
                synchronized(com.alipay.sdk.m.i0.c::class.java) {
                    if (com.alipay.sdk.m.i0.c.d == null) {
                        com.alipay.sdk.m.i0.c.d = com.alipay.sdk.m.i0.c(context, t);
                    }
                    ins = com.alipay.sdk.m.i0.c.d;
                }
                // l0.b.b is set before l0.b.a is created, so the shared i0.c instance is already
                // stored when the new l0.b is built.
                com.alipay.sdk.m.l0.b.b = ins;
                com.alipay.sdk.m.l0.b.a = com.alipay.sdk.m.l0.b();
            }
            return com.alipay.sdk.m.l0.b.a;
        }

        /**
         * Null-aware equality: two nulls are equal, and one null against a non-null is not.
         */
        @JvmStatic
        fun safeEquals(a: String?, b: String?): Boolean {
            return a?.equals(b) ?: (null == b)
        }

        /**
         * True only when the error has a cause and its message contains "getsockname failed"; a
         * matching message without a cause gives false.
         */
        @JvmStatic
        fun isGetsocknameFailure(assertionError: AssertionError): Boolean {
            return assertionError.cause != null && assertionError.message != null && assertionError.message!!.contains("getsockname failed")
        }

        @JvmStatic
        fun isBlank(str: String?): Boolean {
            if (str != null) {
                val length = str.length
                if (length != 0) {
                    for (i in 0..length - 1) {
                        if (!Character.isWhitespace(str[i])) {
                            return false
                        }
                    }
                }
            }
            return true
        }

        @JvmStatic
        fun isNotBlank(str: String?): Boolean {
            return !isBlank(str)
        }

        /**
         * Checks in a fixed order: accessibility enabled, then the SelectToSpeakService alive,
         * then overlay permission. The first failing check shows a dialog and returns false, so
         * the user sees one prompt per call.
         */
        @JvmStatic
        fun checkAccessibilityPermissions(activity: Context): Boolean {
            if (!PermissionHelper.isAccessibilityServiceEnabled(activity)) {
                val builder = MaterialAlertDialogBuilder(activity, 0)
                builder.setMessage("需要开启无障碍才能执行~")
                builder.setTitle("温馨提示")
                builder.setPositiveButton("去打开", ActionDialogListener(activity, 2))
                builder.setNegativeButton("取消", ActionDialogListener(activity, 3))
                builder.show()
                return false
            }
            // Covers a service that is enabled in settings but not running; the message tells the
            // user to turn accessibility off and on again.
            if (!SelectToSpeakService.isServiceAlive()) {
                val builder2 = MaterialAlertDialogBuilder(activity, 0)
                builder2.setTitle("温馨提示")
                builder2.setMessage("无障碍服务已失效，当前读不到界面节点。请到系统设置里先关闭无障碍，再重新打开。")
                builder2.setPositiveButton("去设置", ActionDialogListener(activity, 4))
                builder2.setNegativeButton("取消", null)
                builder2.show()
                return false
            }
            // Settings.canDrawOverlays exists only from API 23.
            if (!Settings.canDrawOverlays(activity)) {
                val builder3 = MaterialAlertDialogBuilder(activity, 0)
                builder3.setMessage("需要开启悬浮窗才能执行~")
                builder3.setTitle("温馨提示")
                builder3.setPositiveButton("去打开", ActionDialogListener(activity, 5))
                builder3.setNegativeButton("取消", ActionDialogListener(activity, 6))
                builder3.show()
                return false
            }
            return true
        }

        /**
         * Must run on a thread with an entered Rhino context: the current context is used without
         * a null check, so a JS object with a test function fails when none is entered.
         */
        @JvmStatic
        fun matchesRegex(regex: Any, content: String): Boolean {
            val context = JsContext.getCurrentContext()
            Log.d("debug", "正则类型：${regex.javaClass.typeName}")

            if (regex is Scriptable) {
                Log.d("debug", "可能是正则")
                val testFunction = ScriptableObject.getProperty(regex, "test")
                // A JS RegExp exposes a callable test, so /a+/ against "baa" runs test and returns
                // true; each call builds a new standard scope with initStandardObjects.
                if (testFunction is Function) {
                    val result = testFunction.call(
                        context,
                        context.initStandardObjects(),
                        regex,
                        arrayOf<Any?>(content)
                    )
                    Log.d("debug", "正则执行了")
                    return JsContext.toBoolean(result)
                }
            }

            // Anything else is matched as literal text: the string "a+" against "baa" gives false,
            // because "+" is not treated as a pattern.
            return content.contains(JsContext.toString(regex))
        }

        /**
         * Only paths starting with "./" or "../" are resolved, against the directory holding
         * baseFile; absolute paths and names like "lib/x.js" are returned unchanged.
         */
        @JvmStatic
        fun resolveRelativePath(baseFile: File, targetPath: File): File {
            var resolvedPath: File = targetPath
            if (targetPath.toString()
                    .startsWith("./") || targetPath.toString().startsWith("../")
            ) {
                // A base file without a parent leaves the relative path unresolved; otherwise base
                // /s/main.js with target ../lib/x.js normalizes to /lib/x.js.
                if (baseFile.parentFile != null) {
                    val basePath = java.nio.file.Paths.get(baseFile.parentFile!!.toURI())
                    val resolved = basePath.resolve(targetPath.toPath()).normalize()
                    resolvedPath = resolved.toFile()
                    Log.d("debug", "最终的路径是：${resolvedPath.toString()}")
                }
            }
            return resolvedPath
        }

    }
}
