/*
 * Keeps one lazily built PaddleOCR engine for the process and wraps its calls so that callers get
 * results synchronously. init builds the engine under double-checked locking on a volatile field,
 * so concurrent callers share one instance. A failed build leaves the field null, so a later call
 * can retry. warmUp starts that build on a background thread, at most once unless it fails. The
 * recognize methods run on the IO dispatcher but block the calling thread until the result is
 * ready.
 */
package top.ralravex.script.ocr

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import com.paddle.ocr.PaddleOCR
import com.paddle.ocr.model.OCRRunResult
import com.paddle.ocr.util.OpenCVUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

object PaddleOCRBridge {

    private const val TAG = "PaddleOCRBridge"

    @Volatile
    private var instance: PaddleOCR? = null

    private fun doCreate(context: Context): PaddleOCR {
        OpenCVUtils.init(context)
        return runBlocking(Dispatchers.IO) {
            PaddleOCR.create(context)
        }
    }

    @JvmStatic
    fun init(context: Context): PaddleOCR {
        if (instance == null) {
            synchronized(this) {
                if (instance == null) {
                    val result = doCreate(context)
                    instance = result
                }
            }
        }
        // Non-null here, because a throw from doCreate leaves the method before this line.
        return instance!!
    }

    @JvmStatic
    fun recognize(ocr: PaddleOCR, bitmap: Bitmap): OCRRunResult {
        return runBlocking(Dispatchers.IO) {
            ocr.recognize(bitmap)
        }
    }

    @JvmStatic
    fun recognizeFromBytes(ocr: PaddleOCR, imageBytes: ByteArray): OCRRunResult {
        return runBlocking(Dispatchers.IO) {
            ocr.recognize(imageBytes)
        }
    }

    @Volatile
    private var preloaded = false

    @JvmStatic
    @Synchronized
    fun warmUp(context: Context) {
        if (preloaded) return
        preloaded = true
        // Load the model in the background; a failure clears the flag so a later call can retry
        Thread {
            try {
                init(context.applicationContext)
            } catch (t: Throwable) {
                preloaded = false
                Log.e(TAG, "OCR warmUp failed, will retry on first use", t)
            }
        }.start()
    }
}
