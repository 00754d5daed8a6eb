/*
 * Shared helpers for the app's fragments and dialogs live in one singleton: a stack-trace sink, a
 * click throttle, a basic-type test, an in-place byte stream cipher, and an app-op-aware
 * permission check. It also computes RecyclerView scrollbar extent, offset and range, resolves
 * theme attributes, and toggles views and loading buttons. The two auth dialog builders inflate a
 * layout, show the dialog, size its window through configureDialogWindow, then wire listeners that
 * receive the dialog, fragment, inputs and caller callback. The click throttle keeps its
 * last-accepted time in a shared field guarded by the class lock.
 */
package app.util3

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import android.app.AppOpsManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Process
import android.os.SystemClock
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.auth.DialogButtonListener
import app.auth.DismissClickListener
import app.auth.CancelTimersRunnable
import app.auth.RegisterSubmitListener
import app.auth.ResetSubmitListener
import app.auth.RunOnDismissListener
import app.auth.SubmitClickListener
import app.auth.TaskRunnable
import app.auth.UserAgreementSpan
import app.util.ActivityUtils
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AlertDialog
import json.JsonReviver
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Objects
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import top.ralravex.script.R

object AppUtils {
    /**
     * Elapsed-realtime millisecond stamp of the last click that isRapidClick accepted; -1 means
     * none accepted yet.
     */
    @JvmField
    var lastActionTime: Long = -1L

    /**
     * Renders the full stack trace into a string buffer; any Throwable raised while printing is
     * caught, so calling this never throws.
     */
    @JvmStatic
    fun logThrowable(e: Throwable) {
        try {
            val writer = StringWriter()
            e.printStackTrace(PrintWriter(writer))
            writer.toString()
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Throttles actions to one per 3000 ms window, returning true when the call should be ignored.
     */
    @JvmStatic
    fun isRapidClick(): Boolean {
        // The class lock makes the read-compare-write of lastActionTime atomic across threads, so
        // two near-simultaneous clicks cannot both be accepted.
        synchronized(AppUtils::class.java) {
            val now = SystemClock.elapsedRealtime()
            // A rejected call leaves the stamp unchanged, so the window counts from the last
            // accepted click. Example: accepted at 5000, a call at 7000 gives 2000 < 3000 and is
            // rejected; a call at 8000 gives exactly 3000, is accepted and the stamp becomes 8000.
            if (now - lastActionTime < 3000L) {
                return true
            }
            lastActionTime = now
        }
        return false
    }

    /**
     * True for JVM primitives, String, the eight boxed wrapper classes and Void; any other class,
     * including arrays and other boxed-like types, returns false.
     */
    @JvmStatic
    fun isBasicType(type: Class<*>): Boolean {
        if (type.isPrimitive) {
            return true
        }
        if (type == String::class.java) {
            return true
        }
        if (type == Integer::class.java) {
            return true
        }
        if (type == java.lang.Long::class.java) {
            return true
        }
        if (type == java.lang.Double::class.java) {
            return true
        }
        if (type == java.lang.Float::class.java) {
            return true
        }
        if (type == java.lang.Boolean::class.java) {
            return true
        }
        if (type == java.lang.Short::class.java) {
            return true
        }
        if (type == java.lang.Character::class.java) {
            return true
        }
        if (type == java.lang.Byte::class.java) {
            return true
        }
        return type == java.lang.Void::class.java
    }

    @JvmField
    var debugEnabled: Boolean = false

    @JvmField
    var loaded: Boolean = false

    /**
     * Applies an RC4-style keystream to the given array in place and returns that same array, or
     * null when key scheduling fails. Since XOR with the same keystream undoes itself, one call
     * both encrypts and decrypts. The state starts fresh on each call.
     */
    @JvmStatic
    fun rc4Crypt(bytesData: ByteArray): ByteArray? {
        var cryptKey: String? = null
        cryptKey =
            "QrMgt8GGYI6T52ZY5AnhtxkLzb8egpFn3j5JELI8H6wtACbUnZ5cc3aYTsTRbmkAkRJeYbtx92LPBWm7nBO9UIl7y5i5MQNmUZNf5QENurR5tGyo7yJ2G0MBjWvy6iAtlAbacKP0SwOUeUWx5dsBdyhxa7Id1APtybSdDgicBDuNjI0mlZFUzZSS9dmN8lBD0WTVOMz0pRZbR3cysomRXOO1ghqjJdTcyDIxzpNAEszN8RMGjrzyU7Hjbmwi6YNK"
        var h: JsonReviver? = JsonReviver(0)
        // State table starts as the identity permutation 0..255 before the key mixes it.
        h!!.s = IntArray(256)
        run {
            var i = 0
            while (i < 256) {
                h.s[i] = i
                i++
            }
        }
        var j = 0
        h.j = 0
        h.i = j
        var keyIndex: Int
        keyIndex = 0
        // Key scheduling: each of the 256 steps adds the current table entry and one key character
        // to j (mod 256) and swaps entries i and j. If the key string had fewer than 256
        // characters, indexing would go out of range; the catch then nulls the state and the
        // method returns null.
        try {
            var i = 0
            while (i < 256) {
                val tmp: Int = h.s[i]
                val keyChar = cryptKey[keyIndex].toInt()
                j = ((tmp + keyChar) + j) % 256
                h.s[i] = h.s[j]
                h.s[j] = tmp
                keyIndex++
                keyIndex = keyIndex % 256
                i++
            }
        } catch (e: Exception) {
            h = null
        }
        // Keystream phase: i advances by one and j by s[i], both mod 256; after the swap, s[(s[i]
        // + s[j]) mod 256] is XORed into each byte. Empty input returns the empty array unchanged.
        if (h != null) {
            var iIdx: Int = h.i
            var jIdx: Int = h.j
            var n = 0
            while (n < bytesData.size) {
                iIdx++
                iIdx = iIdx % 256
                val tmp: Int = h.s[iIdx]
                jIdx = (jIdx + tmp) % 256
                h.s[iIdx] = h.s[jIdx]
                h.s[jIdx] = tmp
                val k = (h.s[iIdx] + tmp) % 256
                bytesData[n] = (h.s[k] xor bytesData[n].toInt()).toByte()
                n++
            }
            h.i = iIdx
            h.j = jIdx
            return bytesData
        } else {
            return null
        }
    }


    /**
     * Must run after show(), because the window and its layout are only usable once the dialog is
     * shown; both auth dialogs call it in that order.
     */
    @JvmStatic
    fun configureDialogWindow(dialog: AlertDialog) {
        dialog.setCanceledOnTouchOutside(false)
        val window = dialog.window ?: return
        // A transparent window background lets the inflated layout's own background and rounded
        // shapes show without the default frame.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val widthPx = dialog.context.resources.displayMetrics.widthPixels
        // Width is 92% of the screen, truncated; for example 1080 px gives 993.6, so 993 px.
        // Height wraps the content.
        val width = (widthPx * 0.92f).toInt()
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // Returns 0 when granted, -1 when the permission is denied and -2 when its app op is not allowed.
    @JvmStatic
    fun checkAppPermission(context: Context, permission: String): Int {
        // pid and uid both come from this process, so the check is against the app's own grant.
        val pid = Process.myPid()
        val uid = Process.myUid()
        var packageName = context.packageName
        val permissionState = context.checkPermission(permission, pid, uid)
        // A non-denied result here is PERMISSION_GRANTED (0); a denied result (-1) falls through
        // and is returned as is.
        if (permissionState != PackageManager.PERMISSION_DENIED) {
            var mode = -1
            val op = AppOpsManager.permissionToOp(permission)
            // Permissions without an app op skip the op check and count as granted.
            if (op != null) {
                // When the context has no package name, the first package registered for this uid
                // is used; if there is none, -1 is returned as if denied.
                if (packageName == null) {
                    val packageArray = context.packageManager.getPackagesForUid(uid)
                    if (packageArray == null || packageArray.size <= 0) {
                        return mode
                    }
                    packageName = packageArray[0]
                }
                val processUid = Process.myUid()
                val callingPackage = context.packageName
                // processUid and uid are both Process.myUid(), so the branch depends only on
                // whether the package name was replaced by the uid lookup.
                val allowed = if (processUid == uid && Objects.equals(callingPackage, packageName)) {
                    // On Android Q and later, the op is checked first for the Binder calling uid.
                    // Only if that is allowed is it checked again for this uid under the context's
                    // op package name. A missing AppOpsManager counts as MODE_IGNORED, which leads
                    // to -2.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val appOps = context.getSystemService(AppOpsManager::class.java)
                        val callingUid = Binder.getCallingUid()
                        var modeResult = if (appOps == null) {
                            AppOpsManager.MODE_IGNORED
                        } else {
                            appOps.checkOpNoThrow(op, callingUid, packageName)
                        }
                        if (modeResult == AppOpsManager.MODE_ALLOWED) {
                            val opPackageName = context.opPackageName
                            modeResult = if (appOps == null) {
                                AppOpsManager.MODE_IGNORED
                            } else {
                                appOps.checkOpNoThrow(op, uid, opPackageName)
                            }
                        }
                        modeResult
                    } else {
                        // Below Q, the op is noted as a proxy operation for the package; the
                        // non-throwing variant returns a mode instead of raising
                        // SecurityException.
                        context.getSystemService(AppOpsManager::class.java)!!
                            .noteProxyOpNoThrow(op, packageName)
                    }
                } else {
                    context.getSystemService(AppOpsManager::class.java)!!
                        .noteProxyOpNoThrow(op, packageName)
                }
                // Any mode other than MODE_ALLOWED, such as ignored, errored or default, maps to
                // -2.
                if (allowed != AppOpsManager.MODE_ALLOWED) {
                    return -2
                }
            }
            return 0
        }
        return permissionState
    }

    /**
     * Scrollbar extent for a RecyclerView, in the same unit as calculateScrollOffset and
     * calculateScrollRange for the same useSpace value. Mixing the two modes between these three
     * calls would give an inconsistent thumb.
     */
    @JvmStatic
    fun calculateVisibleItemCount(
        state: RecyclerView.State,
        helper: OrientationHelper,
        firstChild: View?,
        lastChild: View?,
        layoutManager: RecyclerView.LayoutManager,
        useSpace: Boolean
    ): Int {
        // No children, no items or a missing end child makes the extent zero, which hides the
        // thumb.
        if (layoutManager.childCount == 0 || state.itemCount == 0 ||
            firstChild == null || lastChild == null
        ) {
            return 0
        }
        // Item mode counts adapter positions from first to last inclusive, in either order;
        // positions 3 and 7 give 5.
        if (!useSpace) {
            return abs(
                (firstChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
                        - (lastChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
            ) + 1
        }
        // Pixel mode measures from the first child's decorated start to the last child's decorated
        // end, capped at the helper's total layout space.
        val totalSpace = helper.getDecoratedEnd(lastChild) - helper.getDecoratedStart(firstChild)
        return min(helper.totalSpace, totalSpace)
    }

    /**
     * Scrollbar offset: the number of items, or estimated pixels, scrolled past before the first
     * visible child.
     */
    @JvmStatic
    fun calculateScrollOffset(
        state: RecyclerView.State,
        helper: OrientationHelper,
        firstChild: View?,
        lastChild: View?,
        layoutManager: RecyclerView.LayoutManager,
        useSpace: Boolean,
        reverseLayout: Boolean
    ): Int {
        if (layoutManager.childCount == 0 || state.itemCount == 0 ||
            firstChild == null || lastChild == null
        ) {
            return 0
        }
        val firstPos = (firstChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        val lastPos = (lastChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        val minPos = min(firstPos, lastPos)
        val maxPos = max(firstPos, lastPos)
        // Reversed layouts count from the other end. With 100 items and visible positions 10..14,
        // the forward offset is 10 and the reversed offset is 100 - 14 - 1 = 85.
        val offset = if (reverseLayout) {
            max(0, state.itemCount - maxPos - 1)
        } else {
            max(0, minPos)
        }
        if (!useSpace) {
            return offset
        }
        val totalSpace = abs(helper.getDecoratedEnd(lastChild) - helper.getDecoratedStart(firstChild))
        val itemSpan = abs(
            (firstChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
                    - (lastChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        ) + 1
        // Average child size is the visible span divided by the visible item count; 500 px over 5
        // items gives 100 px per item.
        val itemSize = totalSpace.toFloat() / itemSpan.toFloat()
        val offsetPx = offset * itemSize
        // Adds how far the first child is scrolled out past the start padding. With offset 10, 100
        // px items, padding 0 and first child starting at -30, the result is 1000 + 30 = 1030.
        val startMargin = helper.startAfterPadding - helper.getDecoratedStart(firstChild)
        return Math.round(offsetPx + startMargin)
    }

    /**
     * Scrollbar range: the total item count in item mode, or the estimated content length in
     * pixels in space mode.
     */
    @JvmStatic
    fun calculateScrollRange(
        state: RecyclerView.State,
        helper: OrientationHelper,
        firstChild: View?,
        lastChild: View?,
        layoutManager: RecyclerView.LayoutManager,
        useSpace: Boolean
    ): Int {
        if (layoutManager.childCount == 0 || state.itemCount == 0 ||
            firstChild == null || lastChild == null
        ) {
            return 0
        }
        if (!useSpace) {
            return state.itemCount
        }
        val totalSpace = helper.getDecoratedEnd(lastChild) - helper.getDecoratedStart(firstChild)
        val itemSpan = abs(
            (firstChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
                    - (lastChild.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        ) + 1
        val itemSize = totalSpace.toFloat() / itemSpan.toFloat()
        // The estimate assumes all items share the visible average size; 100 items at 100 px give
        // 10000, truncated toward zero.
        return (state.itemCount * itemSize).toInt()
    }

    @JvmStatic
    fun firstNonEmpty(first: String?, fallback: String?): String? {
        // Null and "" both count as empty and yield fallback, which may itself be null.
        return if (TextUtils.isEmpty(first)) fallback else first
    }

    @JvmStatic
    fun resolveThemeAttribute(context: Context, attr: Int): TypedValue? {
        val typedValue = TypedValue()
        // resolveRefs is true, so attribute references are followed to their final value; null
        // means the theme does not define the attribute.
        return if (context.theme.resolveAttribute(attr, typedValue, true)) {
            typedValue
        } else {
            null
        }
    }

    @JvmStatic
    fun resolveThemeBoolean(context: Context, attr: Int, oldValue: Boolean): Boolean {
        // Returns oldValue when the attribute is missing or resolves to anything other than a
        // boolean.
        val value = resolveThemeAttribute(context, attr) ?: return oldValue
        return if (value.type == TypedValue.TYPE_INT_BOOLEAN) value.data != 0 else oldValue
    }

    /**
     * Like resolveThemeAttribute but throws IllegalArgumentException instead of returning null.
     * The message names the component and the attribute's resource name.
     */
    @JvmStatic
    fun requireThemeAttribute(context: Context, attr: Int, component: String): TypedValue {
        val value = resolveThemeAttribute(context, attr)
        return value ?: throw IllegalArgumentException(
            String.format(
                "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                component,
                context.resources.getResourceName(attr)
            )
        )
    }

    @JvmStatic
    fun runOnActivityUi(fragment: Fragment, runnable: Runnable) {
        // A detached fragment has no activity, so the runnable is silently dropped rather than
        // letting requireActivity throw.
        if (fragment.activity == null) {
            return
        }
        val activity = fragment.requireActivity()
        activity.runOnUiThread(runnable)
    }

    /**
     * Applies one enabled state to the dialog's cancelability, the primary view and each extra
     * view; null entries in views are skipped.
     */
    @JvmStatic
    fun setCancelableAndEnabled(dialog: AlertDialog, enabled: Boolean, primary: View, vararg views: View?) {
        dialog.setCancelable(enabled)
        primary.isEnabled = enabled
        for (v in views) {
            if (v != null) {
                v.isEnabled = enabled
            }
        }
    }

    @JvmStatic
    fun setTextOrHide(view: TextView?, text: String?) {
        if (view == null) {
            return
        }
        // Null or empty text clears the view and sets GONE so it takes no layout space; any other
        // text shows it.
        if (TextUtils.isEmpty(text)) {
            view.text = ""
            view.visibility = View.GONE
        } else {
            view.text = text
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Swaps a button between a spinner-plus-loading-label state and its original label, disabling
     * it while loading.
     */
    @JvmStatic
    fun setButtonLoading(button: MaterialButton, loading: Boolean) {
        val context = button.context
        val density = context.resources.displayMetrics.density
        if (loading) {
            val currentText = button.text
            val loadingText = context.getString(R.string.button_loading)
            // The original label is saved in a view tag only when the button does not already show
            // the loading text. This way, a second loading call cannot overwrite the saved label
            // with the loading label.
            if (currentText == null || !loadingText.contentEquals(currentText)) {
                button.setTag(R.id.tag_button_text, currentText)
            }
            val progress = CircularProgressDrawable(context)
            progress.setStyle(1)
            // Sizes scale with density and the stroke is at least 2 px. At density 3, the stroke
            // is 6 px, the spinner radius 27 px, the icon 54 px and the padding 24 px.
            val strokeWidth = max(2f, density * 2f)
            progress.strokeWidth = strokeWidth
            progress.setCenterRadius(9f * density)
            // Outlined buttons (stroke width above zero) get colorPrimary, and filled buttons get
            // colorOnPrimary, so the spinner contrasts with the button background.
            val indicatorColor = if (button.strokeWidth > 0) {
                ActivityUtils.getThemeColor(com.google.android.material.R.attr.colorPrimary, button)
            } else {
                ActivityUtils.getThemeColor(com.google.android.material.R.attr.colorOnPrimary, button)
            }
            progress.setColorSchemeColors(indicatorColor)
            progress.start()
            // Clearing the tint keeps the button's icon tint from recoloring the spinner's own
            // scheme color.
            button.iconTint = null
            button.icon = progress
            button.iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            val iconSize = (18f * density).toInt()
            button.iconSize = iconSize
            button.iconPadding = (8f * density).toInt()
            button.setText(R.string.button_loading)
            button.isEnabled = false
        } else {
            // Stopping the spinner's animation before removing it ends its animation loop; the
            // text is restored only if a CharSequence was saved.
            val icon = button.icon
            if (icon is CircularProgressDrawable) {
                icon.stop()
            }
            button.icon = null
            button.iconPadding = 0
            val restoredText = button.getTag(R.id.tag_button_text)
            if (restoredText is CharSequence) {
                button.text = restoredText
            }
            button.isEnabled = true
        }
    }

    /**
     * Publishes the surrounding text and selection into EditorInfo extras under the key strings
     * EditorInfoCompat uses, creating the bundle when absent.
     */
    @JvmStatic
    fun setEditorSurroundingText(info: EditorInfo, text: CharSequence?, selectionStart: Int, selectionEnd: Int) {
        if (info.extras == null) {
            info.extras = Bundle()
        }
        // The text is copied into a new SpannableStringBuilder, so later edits to the source do
        // not change what is stored; null text stores null.
        val spannable = if (text != null) SpannableStringBuilder(text) else null
        info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", spannable)
        info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionStart)
        info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd)
    }

    /**
     * Both guards skip the dialog for fragments that are detached or without a context, since
     * requireContext would throw.
     */
    @JvmStatic
    fun showLoginDialog(fragment: Fragment, callback: Runnable, subtitle: String?) {
        if (!fragment.isAdded) {
            return
        }
        if (fragment.context == null) {
            return
        }
        val content = fragment.layoutInflater.inflate(R.layout.dialog_auth_login, null)
        val subtitleText = content.findViewById<TextView>(R.id.auth_login_subtitle)
        // The subtitle row is shown only for a non-empty subtitle; otherwise it is GONE.
        if (subtitle != null && subtitle.length > 0) {
            subtitleText.text = subtitle
            subtitleText.visibility = View.VISIBLE
        } else {
            subtitleText.visibility = View.GONE
        }
        val emailEdit = content.findViewById<TextInputEditText>(R.id.auth_input_email)
        val passwordEdit = content.findViewById<TextInputEditText>(R.id.auth_input_password)
        val confirmButton = content.findViewById<MaterialButton>(R.id.auth_login_submit)
        val closeIcon = content.findViewById<View>(R.id.auth_login_close)
        val switchButton = content.findViewById<TextView>(R.id.auth_link_register)
        val forgotButton = content.findViewById<TextView>(R.id.auth_link_forgot)
        val messageText = content.findViewById<TextView>(R.id.auth_login_message)

        val dialog = MaterialAlertDialogBuilder(fragment.requireContext(), 0).apply {
            setView(content)
        }.let { builder ->
            builder.create()
        }
        // show() precedes configureDialogWindow, which needs the shown window.
        dialog.show()
        configureDialogWindow(dialog)
        closeIcon.setOnClickListener(DismissClickListener(dialog, 0))
        forgotButton.setOnClickListener(DialogButtonListener(dialog, fragment, subtitle, callback, 1))
        // The register link and the submit button get the same dialog, fragment and callback, so
        // later steps can dismiss this dialog and report back to the caller.
        switchButton.setOnClickListener(DialogButtonListener(dialog, fragment, callback, subtitle))
        confirmButton.setOnClickListener(RegisterSubmitListener(messageText, emailEdit, passwordEdit, dialog, closeIcon, forgotButton, switchButton, confirmButton, fragment, callback))
    }

    @JvmStatic
    fun showRegisterDialog(fragment: Fragment, callback: Runnable, loginSubtitle: String?) {
        if (!fragment.isAdded) {
            return
        }
        if (fragment.context == null) {
            return
        }
        val content = fragment.layoutInflater.inflate(R.layout.dialog_auth_register, null)
        val emailEdit = content.findViewById<TextInputEditText>(R.id.auth_input_email)
        val codeEdit = content.findViewById<TextInputEditText>(R.id.auth_register_code)
        val passwordEdit = content.findViewById<TextInputEditText>(R.id.auth_input_password)
        val sendCodeButton = content.findViewById<MaterialButton>(R.id.auth_register_send)
        val submitButton = content.findViewById<MaterialButton>(R.id.auth_register_submit)
        val closeIcon = content.findViewById<View>(R.id.auth_register_close)
        val loginLink = content.findViewById<TextView>(R.id.auth_link_login)
        val hintText = content.findViewById<TextView>(R.id.auth_register_hint)
        val sendErrorText = content.findViewById<TextView>(R.id.auth_register_send_error)
        val errorText = content.findViewById<TextView>(R.id.auth_register_error)
        val agreeCheckbox = content.findViewById<MaterialCheckBox>(R.id.auth_register_agree)
        val agreeText = content.findViewById<TextView>(R.id.auth_register_agree_text)

        // The agreement line is prefix then link text. The clickable span covers only the link
        // part, from prefix length to prefix length plus link length; a 7-char prefix and 4-char
        // link give span 7..11. The offsets assume concat yields exactly prefix followed by
        // linkText.
        val prefix = fragment.getString(R.string.auth_agree_prefix)
        val linkText = fragment.getString(R.string.auth_agreement_link)
        val fullText = Messages.ErrorFormatter.concat(prefix, linkText)
        val spannable = SpannableString(fullText)
        val linkStart = prefix.length
        val span = UserAgreementSpan(fragment, agreeCheckbox, errorText, agreeText)
        spannable.setSpan(span, linkStart, linkStart + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        agreeText.text = spannable
        // LinkMovementMethod is required for clicks on the span to reach it.
        agreeText.movementMethod = LinkMovementMethod.getInstance()

        val dialog = MaterialAlertDialogBuilder(fragment.requireContext(), 0).apply {
            setView(content)
        }.let { builder ->
            builder.create()
        }
        dialog.show()
        configureDialogWindow(dialog)

        // A one-slot timer holder is shared by the cleanup runnable and the send task. The dismiss
        // listener runs the cleanup whenever the dialog closes, including by the close icon or the
        // login link.
        val timers = arrayOfNulls<CountDownTimer>(1)
        val runCleanup = CancelTimersRunnable(timers, 1)
        dialog.setOnDismissListener(RunOnDismissListener(runCleanup, 1))
        val sendTimer = TaskRunnable(1, runCleanup, fragment, sendCodeButton, timers)
        // The send task runs once right after the dialog is shown and is also handed to the
        // send-code listener.
        sendTimer.run()
        closeIcon.setOnClickListener(DismissClickListener(dialog, 2))
        loginLink.setOnClickListener(DialogButtonListener(dialog, fragment, loginSubtitle, callback, 3))
        sendCodeButton.setOnClickListener(
            ResetSubmitListener(
                sendErrorText,
                emailEdit,
                dialog,
                closeIcon,
                loginLink,
                submitButton,
                agreeCheckbox,
                agreeText,
                sendCodeButton,
                fragment,
                hintText,
                sendTimer
            )
        )
        // The submit listener receives every input and control plus the caller's callback.
        submitButton.setOnClickListener(
            SubmitClickListener(
                errorText,
                emailEdit,
                codeEdit,
                passwordEdit,
                agreeCheckbox,
                fragment,
                dialog,
                closeIcon,
                loginLink,
                sendCodeButton,
                agreeText,
                submitButton,
                callback
            )
        )
    }

    @JvmStatic
    fun getTrimmedText(input: TextInputEditText): String {
        // A null Editable yields ""; otherwise, leading and trailing whitespace is removed.
        return if (input.text == null) {
            ""
        } else {
            input.text.toString().trim()
        }
    }

    @JvmStatic
    fun <T> toArrayList(source: Collection<T>): ArrayList<T> {
        // An ArrayList is returned as the same instance, so changes to the result change the
        // source. Any other collection is copied into a new list.
        return if (source is ArrayList<*>) {
            @Suppress("UNCHECKED_CAST")
            source as ArrayList<T>
        } else {
            ArrayList(source)
        }
    }

    @JvmStatic
    fun showToast(fragment: Fragment, message: String?) {
        // Skipped for fragments without a context; otherwise a long toast is shown on the
        // fragment's context.
        if (fragment.context == null) {
            return
        }
        val context = fragment.requireContext()
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
