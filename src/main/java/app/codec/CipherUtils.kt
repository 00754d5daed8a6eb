/*
 * Gathers static helpers: Triple DES encryption and decryption keyed by a string, AES/GCM
 * decryption of content marked with a "DSENC" prefix, a byte-array hash and copy, a touch hit test
 * for the code editor, a multipart form part builder, a layout-suppression compat call and an
 * appending log writer. The marked-content path starts in openDecryptedStream or decryptToString.
 * Each first asks isEncryptionEnabled, then strips the five-byte marker and hands the rest to
 * decryptAssetPayload for Base64 decoding, decryption and gunzip. Shared state lives in mutable
 * fields on the object, notably the cached key-presence flag and the compat flag.
 */
package app.codec

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import app.util.FileUtils
import io.github.rosemoe.sora.widget.CodeEditor
import okhttp3.Headers
import okhttp3.MultipartBody
import okhttp3.RequestBody
import top.ralravex.script.func.ScriptUtils
import io.github.rosemoe.sora.util.IntPair
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.lang.reflect.Method
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Miscellaneous helpers: 3DES and asset decryption, multipart headers,
 * editor touch hit testing, layout compatibility and log files.
 */
object CipherUtils {

    /**
     * Tri-state cache for isEncryptionEnabled: null until the first check, then true or false for
     * the rest of the process; setting it back to null forces a fresh lookup of encrypt.key.
     */
    @JvmField
    var encryptKeyAvailable: Boolean? = null

    // 低版本上调用失败后置为 false，不再尝试
    @JvmField
    var viewApiSupported = true

    @JvmField
    var cachedMethod: Method? = null

    // 3DES/CBC 加密，iv 由 hotkey 生成；失败时返回 null
    @JvmStatic
    fun encryptDesede(input: String, hotkey: String, mod: ByteArray): ByteArray? {
        // The key is the UTF-8 bytes of input, so it must encode to a length DESede accepts;
        // otherwise init throws, and that failure, like every other one here, is caught and turned
        // into null.
        return try {
            val keyEnc = input.toByteArray()
            val keySpec = SecretKeySpec(keyEnc, "DESede")
            val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
            // The IV is derived from the cipher and hotkey, so decryptDesede only recovers the
            // plaintext when it derives the same IV from the same hotkey.
            val ivSpec = IvParameterSpec(FileUtils.computeIv(cipher,hotkey))
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            cipher.doFinal(mod)
        } catch (_: Exception) {
            null
        }
    }

    // 3DES/CBC 解密，iv 由 hotkey 生成；失败时返回 null
    @JvmStatic
    fun decryptDesede(input: String, hotkey: String, mod: ByteArray): ByteArray? {
        // With a wrong key or hotkey the mismatch usually shows up as a padding failure in
        // doFinal, which also comes back as null rather than as an exception.
        return try {
            val keyEnc = input.toByteArray()
            val keySpec = SecretKeySpec(keyEnc, "DESede")
            val cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding")
            val ivSpec = IvParameterSpec(FileUtils.computeIv(cipher,hotkey))
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            cipher.doFinal(mod)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Null hashes to 0 and an empty array to 1; otherwise the seed is length plus one and bytes
     * are folded from last to first, e.g. [1] starts at 2, then 2*257 xor 1 = 515. Bytes are
     * sign-extended and the multiplication wraps on overflow.
     */
    @JvmStatic
    fun hashBytes(array: ByteArray?): Int {
        if (array == null) return 0
        var hash = array.size + 1
        var i = array.size - 1
        while (i >= 0) {
            hash = hash * 257 xor array[i].toInt()
            i--
        }
        return hash
    }

    // 将单个位标志映射为其位序号
    @JvmStatic
    fun log2Index(type: Int): Int {
        // Only the ten powers of two from 1 to 512 are accepted, e.g. 64 maps to 6; zero, combined
        // flags such as 3, negatives or anything above 512 throw.
        return when (type) {
            1 -> 0
            2 -> 1
            4 -> 2
            8 -> 3
            16 -> 4
            32 -> 5
            64 -> 6
            128 -> 7
            256 -> 8
            512 -> 9
            else -> throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$type")
        }
    }

    // 返回被点击的区域，以及 y 是否超出可滚动高度，封装为一个 long
    @JvmStatic
    fun hitTestTouch(editor: CodeEditor, event: MotionEvent, id: Int): Long {
        // Region codes are 0 for a touch left of the content, 1 for the line-number column, 3 for
        // the divider margins, 4 for the divider itself and 5 for the text area; 0 also remains
        // when no branch matches.
        var region = 0

        // An id of -1 reads the primary pointer, otherwise id is used as the pointer index; adding
        // offsetX and offsetY turns view coordinates into scrolled content coordinates.
        val touchX = (if (id == -1) event.x else event.getX(id)) + editor.offsetX
        val touchY = (if (id == -1) event.y else event.getY(id)) + editor.offsetY
        val textStart = editor.measureLineNumber()
        editor.renderer.hasSideHintIcons()
        val textEndX = editor.measureTextRegionOffset()


        // 检测是哪个区域被点击
        if (touchX < 0f) {
            region = 0
        } else if (0f <= touchX && touchX <= textStart) {
            region = 1
        } else if (textStart <= touchX && touchX <= textStart + 0) {
            region = 2
        } else if (textStart + 0 <= touchX && touchX <= textStart + 0 + editor.dividerMarginLeft) {
            region = 3
        } else if (textStart + 0 + editor.dividerMarginLeft + editor.dividerWidth <= touchX
            && touchX <= textStart + 0 + editor.dividerMarginLeft + editor.dividerMarginRight + editor.dividerWidth) {
            // The margin to the right of the divider is region 3 as well; it is tested before
            // region 4, but its range starts past the divider width, so the two meet only at the
            // boundary.
            region = 3
        } else if (textStart + 0 + editor.dividerMarginLeft <= touchX
            && touchX <= textStart + 0 + editor.dividerMarginLeft + editor.dividerWidth) {
            region = 4
        } else if (textEndX <= touchX && touchX <= editor.scrollMaxX + editor.width) {
            // The text area spans from textEndX to the full scrollable width; with word wrap, any
            // x inside the view that reaches this point also counts as text.
            region = 5
        } else if (editor.isWordwrap && 0 <= touchX && touchX <= editor.width) {
            region = 5
        }

        var yOutside = 1
        // touchY is inside when it lies between 0 and half the view height plus scrollMaxY, so
        // touches up to half a screen below the content still count; e.g. height 1000 and
        // scrollMaxY 2000 accept y up to 2500.
        if (touchY >= 0f && touchY <= editor.height / 2 + editor.scrollMaxY) {
            yOutside = 0
        }

        // 将 region 与 yOutside 封装为一个 long
        return IntPair.pack(region, yOutside)
    }

    // 重新抛出不应被吞掉的致命错误
    @JvmStatic
    fun rethrowFatal(throwable: Throwable) {
        // Any other throwable, including ordinary exceptions, returns normally so the caller can
        // go on handling it.
        if (throwable is VirtualMachineError) throw throwable
        if (throwable is ThreadDeath) throw throwable
        if (throwable is LinkageError) throw throwable
    }

    // 将日志行追加写入存储目录下 log/ 中的文件
    @JvmStatic
    @Throws(IOException::class)
    fun appendLogLines(logLines: ArrayList<String>, fileName: String) {
        // The path is built by string concatenation, so fileName may contain further subfolders,
        // which the mkdirs call below creates.
        val file = File(ScriptUtils.getStorageDir() + "/log/" + fileName)
        if (!file.exists()) {
            Log.d("debug", "文件不存在")
            // 如果文件不存在，则创建文件
            val parentDir = file.parentFile
            // Failure to create the folder or the file is only logged at debug level, and the
            // method returns without writing the lines.
            if (parentDir == null || !parentDir.exists() && !parentDir.mkdirs()) {
                Log.d("debug", "创建文件夹失败")
                return
            }
            if (!file.createNewFile()) {
                Log.d("debug", "文件创建失败")
                return
            }
            Log.d("debug", "文件创建成功")
        }

        // Append mode plus a newline after each line makes repeated calls accumulate; an empty
        // list writes nothing but still creates a missing file.
        val fos = FileOutputStream(file, true) // 追加模式
        val writer = BufferedWriter(OutputStreamWriter(fos, StandardCharsets.UTF_8))

        for (line in logLines) {
            writer.write(line + "\n")
        }

        // Closing the writer flushes the buffered text and closes fos as well, so the second close
        // has nothing left to do.
        writer.close()
        fos.close()
    }

    /**
     * Returns a new array of the same length, so later changes to either array do not affect the
     * other; null passes through as null.
     */
    @JvmStatic
    fun copyBytes(`val`: ByteArray?): ByteArray? {
        if (`val` == null) {
            return null
        }
        val cpy = ByteArray(`val`.size)
        System.arraycopy(`val`, 0, cpy, 0, `val`.size)
        return cpy
    }

    // 低版本上找不到方法时不再尝试
    @JvmStatic
    fun setClipChildrenCompat(viewGroup: ViewGroup, clip: Boolean) {
        // suppressLayout is public from API 29; below that the call is tried, and the first
        // NoSuchMethodError turns viewApiSupported off so later calls skip it. The clip argument
        // is passed as the suppress flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            viewGroup.suppressLayout(clip)
        } else if (viewApiSupported) {
            try {
                viewGroup.suppressLayout(clip)
            } catch (e: NoSuchMethodError) {
                viewApiSupported = false
            }
        }
    }

    // ---------------------------------------------------------------
    // 创建表单 Part
    // ---------------------------------------------------------------
    @JvmStatic
    fun createFormDataPart(name: String, filename: String?, body: RequestBody): MultipartBody.Part {
        // The Content-Disposition value is built as form-data; name=..., with the filename part
        // appended only when one is given, both escaped through FileUtils.appendEscaped.
        val disposition = StringBuilder("form-data; name=")
        FileUtils.appendEscaped(disposition, name)

        if (filename != null) {
            disposition.append("; filename=")
            FileUtils.appendEscaped(disposition, filename)
        }

        val headersBuilder = Headers.Builder()
        // addUnsafeNonAscii lets non-ASCII names, such as Chinese file names, go into the header
        // without OkHttp rejecting them.
        headersBuilder.addUnsafeNonAscii("Content-Disposition", disposition.toString())
        val headers = headersBuilder.build()
        // These checks match the contract of MultipartBody.Part.create, which also refuses
        // Content-Type and Content-Length in part headers.
        if (headers["Content-Type"] != null) {
            throw IllegalArgumentException("Unexpected header: Content-Type")
        }

        if (headers["Content-Length"] != null) {
            throw IllegalArgumentException("Unexpected header: Content-Length")
        }

        return MultipartBody.Part.create(headers, body)
    }

    // 用 assets 中的 encrypt.key 以 AES/GCM 解密 Base64 数据并解压
    @JvmStatic
    @Throws(IOException::class)
    fun decryptAssetPayload(context: Context, payload: ByteArray): ByteArrayInputStream {
        // Reads encrypt.key in a loop because read can return fewer bytes than asked; a file
        // shorter than 32 bytes ends the loop at -1 and is rejected, while bytes past the 32nd are
        // ignored.
        val am = context.assets
        // 读取密钥
        val inputStream = am.open("encrypt.key")
        val key = ByteArray(32)
        var totalRead = 0
        while (totalRead < 32) {
            val read = inputStream.read(key, totalRead, 32 - totalRead)
            if (read == -1) break
            totalRead += read
        }
        inputStream.close()
        if (totalRead != 32) {
            throw IOException("Invalid encrypt.key size: $totalRead")
        }

        // The decoded bytes are a 12-byte GCM nonce followed by the ciphertext with its tag, and
        // at least 13 bytes are required; e.g. 40 decoded bytes give a 28-byte cipherText.
        val input = Base64.decode(payload, Base64.DEFAULT)
        if (input.size < 12 + 1) {
            throw IOException("Encrypted data too short")
        }

        val iv = ByteArray(12)
        System.arraycopy(input, 0, iv, 0, iv.size)
        val cipherText = ByteArray(input.size - iv.size)
        System.arraycopy(input, iv.size, cipherText, 0, cipherText.size)

        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(key, "AES")
            // With a 128-bit tag, doFinal checks integrity and throws on a wrong key or altered
            // data; the catch logs that and rethrows it as IOException.
            val gcmSpec = GCMParameterSpec(128, iv)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
            val decrypted = cipher.doFinal(cipherText)

            // Gunzip inline
            val gis = GZIPInputStream(ByteArrayInputStream(decrypted))
            val baos = ByteArrayOutputStream()
            val buffer = ByteArray(8 * 1024)
            var len: Int
            while ((gis.read(buffer).also { len = it }) != -1) {
                baos.write(buffer, 0, len)
            }
            gis.close()
            // The whole plaintext is held in memory and returned as a fresh stream positioned at
            // the start.
            ByteArrayInputStream(baos.toByteArray())
        } catch (e: Exception) {
            Log.e("CryptoUtil", "Decrypt failed", e)
            throw IOException("Decrypt failed: ${e.message}", e)
        }
    }

    // 若内容以 "DSENC" 开头则返回解密后的流，否则原样返回内容
    @JvmStatic
    @Throws(IOException::class)
    fun openDecryptedStream(
        context: Context,
        `in`: InputStream
    ): InputStream {
        // When no key asset exists, the caller's stream is returned unread and unclosed; otherwise
        // it is read fully and closed here, so only the returned stream may be used afterwards.
        if (!isEncryptionEnabled(context)) return `in`

        // 读取全部内容
        val baos = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        var len: Int
        while ((`in`.read(buffer).also { len = it }) != -1) {
            baos.write(buffer, 0, len)
        }
        `in`.close()
        val data = baos.toByteArray()

        // 检查魔数 "DSENC"
        if (data.size >= 5) {
            // Compares the first five bytes with the ASCII codes of DSENC; e.g. content starting
            // with DSENX fails at index 4 and comes back unchanged as a byte stream.
            var isEncrypted = true
            for (i in 0..4) {
                if (data[i] != "DSENC"[i].code.toByte()) {
                    isEncrypted = false
                    break
                }
            }
            if (isEncrypted) {
                // Everything after the marker is the Base64 text handed to decryptAssetPayload.
                val encryptedPayload = ByteArray(data.size - 5)
                System.arraycopy(data, 5, encryptedPayload, 0, encryptedPayload.size)
                return decryptAssetPayload(context, encryptedPayload)
            }
        }

        // 不是加密文件
        return ByteArrayInputStream(data)
    }

    // 若内容以 "DSENC" 开头则解密，结果按 UTF-8 转为字符串
    @JvmStatic
    @Throws(IOException::class)
    fun decryptToString(
        context: Context,
        data: ByteArray
    ): String {
        // Key absence is checked first, so without a key even marked data comes back as raw text,
        // marker included; data under five bytes cannot hold the marker and is decoded as-is.
        if (!isEncryptionEnabled(context) || data.size < 5) {
            return String(data, StandardCharsets.UTF_8)
        }

        var isEncrypted = true
        for (i in 0..4) {
            if (data[i] != "DSENC"[i].code.toByte()) {
                isEncrypted = false
                break
            }
        }
        if (!isEncrypted) {
            return String(data, StandardCharsets.UTF_8)
        }

        val encryptedPayload = ByteArray(data.size - 5)
        System.arraycopy(data, 5, encryptedPayload, 0, encryptedPayload.size)
        val decryptedStream = decryptAssetPayload(context, encryptedPayload)

        // decryptAssetPayload already returns an in-memory stream, so this loop only copies it
        // back into bytes for the UTF-8 conversion.
        val baos = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        var len: Int
        while ((decryptedStream.read(buffer).also { len = it }) != -1) {
            baos.write(buffer, 0, len)
        }
        decryptedStream.close()
        return baos.toString("UTF-8")
    }

    // assets 中存在 encrypt.key 时视为启用加密，结果会被缓存
    @JvmStatic
    fun isEncryptionEnabled(context: Context): Boolean {
        // Only the presence of the asset is tested here; its length is checked later in
        // decryptAssetPayload. Any IOException from open counts as absent.
        if (encryptKeyAvailable != null) {
            return encryptKeyAvailable!!
        }

        encryptKeyAvailable = try {
            val `in` = context.assets.open("encrypt.key")
            `in`.close()
            true
        } catch (e: IOException) {
            false
        }

        return encryptKeyAvailable!!
    }
}
