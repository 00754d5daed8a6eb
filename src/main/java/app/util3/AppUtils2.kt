/*
 * Groups app-wide helpers: a channel factory, a brand-based choice of ROM adapter, reflective
 * reads of system properties, encrypted default SharedPreferences, trade-token parsing, account
 * state, a Room builder, argument checks and attribute resource lookups. The encrypted preference
 * pair shares one key from getCryptoKey, which is cached in sharedKey, and the pair runs under a
 * common lock. Every account-storage method goes through getAccountPrefs, so state written by
 * saveAccountInfo is what isLoggedIn and isMembershipActive read and what handleLoginExpired
 * clears. The file-level suppression lets the code reach members that are not normally visible
 * outside their module.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util3

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Patterns
import app.auth.AccountInfo
import app.codec.CipherUtils
import app.encoding.CodecUtils
import app.util.ErrorListener
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.TintTypedArray
import androidx.room.Room
import androidx.room.RoomDatabase
import compat.RomAdapter
import device.OppoRomAdapter
import diagnostics.ReportContext
import guide.LenovoRomAdapter
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBufferedChannel
import rom.BrandRomAdapter
import text.StringExtractor
import top.ralravex.script.database.BaseLogDatabase
import top.ralravex.script.func.ScriptDb
import androidx.appcompat.app.AppCompatActivity

object AppUtils2 {

    /**
     * Cache for getCryptoKey. Null or empty means the key is derived again on the next call.
     * Because the field is public, a value set from elsewhere is used as it is.
     */
    @JvmField
    var sharedKey: String? = null

    /**
     * Maps a capacity and an overflow policy to a concrete channel. A SUSPEND policy gives a
     * BufferedChannel of the resolved size, and a dropping policy gives a
     * ConflatedBufferedChannel. For example, BUFFERED with SUSPEND becomes
     * BufferedChannel(CHANNEL_DEFAULT_CAPACITY).
     */
    @JvmStatic
    fun <E> createChannel(capacity: Int, onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND): Channel<E> {
        return when (capacity) {
            Channel.RENDEZVOUS -> {
                // A rendezvous channel has no buffer to drop from, so a dropping policy gets a
                // one-slot buffer instead.
                if (onBufferOverflow == BufferOverflow.SUSPEND) BufferedChannel(Channel.RENDEZVOUS)
                else ConflatedBufferedChannel(1, onBufferOverflow)
            }
            Channel.CONFLATED -> {
                // CONFLATED already means dropping the oldest element, so any other explicit
                // policy is rejected rather than silently replaced.
                if (onBufferOverflow != BufferOverflow.SUSPEND) {
                    throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                }
                ConflatedBufferedChannel(1, BufferOverflow.DROP_OLDEST)
            }
            // UNLIMITED ignores onBufferOverflow.
            Channel.UNLIMITED -> BufferedChannel(Int.MAX_VALUE)
            Channel.BUFFERED -> {
                // With a dropping policy, BUFFERED yields a one-slot buffer, not the default
                // capacity.
                if (onBufferOverflow == BufferOverflow.SUSPEND)
                    BufferedChannel(Channel.CHANNEL_DEFAULT_CAPACITY)
                else
                    ConflatedBufferedChannel(1, onBufferOverflow)
            }
            else -> {
                if (onBufferOverflow == BufferOverflow.SUSPEND) {
                    BufferedChannel(capacity)
                } else {
                    ConflatedBufferedChannel(capacity, onBufferOverflow)
                }
            }
        }
    }

    // 返回value不为null，可用来判定是否需要进行后台自启动提示
    @JvmStatic
    fun getRomAdapter(): RomAdapter? {
        // Brands are compared case-insensitively in this order, and the first match wins.
        val brand: String = Build.BRAND
        // An empty brand gives null, the same result as an unrecognised brand.
        if (TextUtils.isEmpty(brand)) {
            return null
        }
        if (brand.equals("huawei", ignoreCase = true) ||
            brand.equals("honor", ignoreCase = true) ||
            brand.equals("华为", ignoreCase = true)
        ) {
            return BrandRomAdapter(12)
        }

        if (brand.equals("xiaomi", ignoreCase = true) ||
            brand.equals("redmi", ignoreCase = true) ||
            brand.equals("meitu", ignoreCase = true) ||
            brand.equals("小米", ignoreCase = true) ||
            brand.equals("blackshark", ignoreCase = true)
        ) {
            return BrandRomAdapter(17)
        }

        if (brand.equals("vivo", ignoreCase = true)) {
            return BrandRomAdapter(16)
        }

        if (brand.equals("oppo", ignoreCase = true) ||
            brand.equals("oneplus", ignoreCase = true) ||
            brand.equals("realme", ignoreCase = true)
        ) {
            // These two adapters are set up through properties after construction, instead of
            // through the integer constructor used for the other brands.
            return OppoRomAdapter().apply {
                showWindowBehavior = false
            }
        }

        if (brand.equals("lenovo", ignoreCase = true) || brand.equals("zuk", ignoreCase = true)) {
            return LenovoRomAdapter().apply {
                gotoAutoStart = false
                gotoBgManage = false
            }
        }

        if (brand.equals("nubia", ignoreCase = true)) {
            return BrandRomAdapter(14)
        }

        if (brand.equals("samsung", ignoreCase = true)) {
            return BrandRomAdapter(15)
        }

        // Reached only when no brand above matched. A non-empty value from either property selects
        // the same adapter as the Huawei and Honor brands, whatever Build.BRAND says.
        val osName = getSystemProperty("ro.build.version.emui")
        val hosName = getSystemProperty("hw_sc.build.platform.version")

        if (!TextUtils.isEmpty(osName) || !TextUtils.isEmpty(hosName)) {
            return BrandRomAdapter(12)
        }

        // Because this check comes after the property probe, a Meizu device that reports either
        // property gets BrandRomAdapter(12) rather than 13.
        if (brand.equals("meizu", ignoreCase = true) || brand.equals("mblu", ignoreCase = true)) {
            return BrandRomAdapter(13)
        }

        return null
    }

    /**
     * Calls the hidden static SystemProperties.get(String) by reflection with a null receiver. Any
     * Throwable, including a missing class or a null or non-String result failing the cast, leaves
     * the empty string.
     */
    @SuppressLint("PrivateApi")
    @JvmStatic
    fun getSystemProperty(key: String?): String {
        var value = ""
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getDeclaredMethod("get", String::class.java)
            value = get.invoke(null, key) as String
        } catch (e: Throwable) {
            // ignore
        }
        return value
    }

    /**
     * Uses the two-argument get with an empty default, so an unset key returns an empty string
     * from the platform itself. Unlike getSystemProperty, this method catches only Exception, so
     * an Error propagates.
     */
    @SuppressLint("PrivateApi")
    @JvmStatic
    fun getSystemPropertyOrEmpty(key: String?): String {
        var value = ""
        try {
            val clazz = Class.forName("android.os.SystemProperties")
            val mg = clazz.getMethod("get", String::class.java, String::class.java)
            value = mg.invoke(clazz, key, "") as String
        } catch (e: Exception) {
            // ignore
        }
        return value
    }

    /**
     * Appends zeros to the package name, keeps the first 24 characters and caches the result in
     * sharedKey. For a package named a.b.c (5 characters), the key is a.b.c followed by 19 zeros.
     * Longer names are truncated, so packages that share their first 24 characters get the same
     * key.
     */
    @JvmStatic
    fun getCryptoKey(context: Context): String {
        if (sharedKey.isNullOrEmpty()) {
            var packageName: String? = ""
            try {
                packageName = context.applicationContext.packageName
            } catch (e: Throwable) {
                AppUtils.logThrowable(e)
                packageName = ""
            }
            packageName += "0000000000000000000000000000" // 拼接一些字符串保证长度不小于24
            sharedKey = packageName.substring(0, 24)
        }
        return sharedKey!!
    }

    /**
     * 从默认sharedPreferences读取并解密
     *
     * @param prefs 解密失败时用于上报错误
     */
    @JvmStatic
    @Synchronized
    fun getEncryptedPref(
        context: Context,
        key: String,
        defaultValue: String?,
        prefs: ReportContext?
    ): String? {
        // Stays null unless decryption succeeds, so a missing key, an empty stored value and a
        // failed decrypt all return null. A decrypt that succeeds but yields no bytes returns an
        // empty string.
        var result: String? = null
        var value: String? = null
        try {
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // defaultValue is never returned directly. When the key is absent, the default is
            // decoded and decrypted as if it were stored ciphertext.
            value = sp.getString(key, defaultValue)
            if (!value.isNullOrEmpty()) {
                val cryptoKey = getCryptoKey(context)
                try {
                    // Uses the same two leading arguments as the encryptDesede call in
                    // putEncryptedPref: the derived key and the preference name.
                    val data: ByteArray = CipherUtils.decryptDesede(
                        cryptoKey, key, CodecUtils.fromEncoded(value)
                    )!!
                    result = String(data)
                } catch (e: Exception) {
                    // ignore
                }
            }
            // Decoding and decryption exceptions are swallowed above. A non-empty value that
            // yields no text is visible only through this report, which carries the key and the
            // raw stored value.
            if (!value.isNullOrEmpty() && result.isNullOrEmpty()) {
                ErrorListener.reportError(
                    prefs,
                    "cp",
                    "TriDesEncryptError", "$key,$value"
                )
            }
        } catch (e: Exception) {
            AppUtils.logThrowable(e)
        }
        return result
    }

    /**
     * 加密后用默认sharedPreferences存储
     *
     * @param prefs 加密失败时用于上报错误
     */
    @JvmStatic
    @Synchronized
    fun putEncryptedPref(
        context: Context,
        key: String,
        value: String?,
        prefs: ReportContext?
    ) {
        try {
            var encrypt: String? = null
            val cryptoKey = getCryptoKey(context)
            try {
                // A null value makes value!! throw inside this try, which leaves encrypt null.
                val data: ByteArray = CipherUtils.encryptDesede(
                    cryptoKey, key, value!!.toByteArray()
                )!!
                encrypt = CodecUtils.toEncoded(data)
            } catch (e: Exception) {
                // ignore
            }
            // Only a non-empty input that fails to encrypt is reported, and the report carries
            // just the key.
            if (!value.isNullOrEmpty()) {
                if (encrypt.isNullOrEmpty()) {
                    ErrorListener.reportError(
                        prefs, "cp", "TriDesDecryptError", key
                    )
                }

            }
            // encrypt is written even when it is null. SharedPreferences treats a null string as
            // removal, so a null value or a failed encryption clears any earlier entry. apply()
            // updates memory at once and writes to disk asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(key, encrypt).apply()
        } catch (e: Throwable) {
            AppUtils.logThrowable(e)
        }
    }

    /**
     * Splits on ';' and looks for an item result={...}, then splits that item on '&' and looks for
     * a trade_token field. For example, a=1;result={x=2&trade_token=abc} gives abc. The outer loop
     * does not stop after a match, so a later result item that holds a trade_token replaces an
     * earlier one. The result is null when nothing matches.
     */
    @JvmStatic
    fun parseTradeToken(data: String?): String? {
        if (TextUtils.isEmpty(data)) {
            return null
        }
        val items = data!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var tradeToken: String? = null
        for (i in items.indices) {
            if (items[i].startsWith("result={") && items[i].endsWith("}")) {
                // Removes the 8-character prefix result={ and the closing brace.
                val result =
                    items[i].substring(8, items[i].length - 1)
                val token = result.split("&".toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                for (j in token.indices) {
                    // The quoted form is tested first, because a quoted field also starts with
                    // trade_token=. An unquoted value is taken after the 12-character prefix.
                    if (token[j].startsWith("trade_token=\"") && token[j].endsWith("\"")) {
                        tradeToken = StringExtractor.extractQuoted(token[j], 1, 13)
                        break
                    } else if (token[j].startsWith("trade_token=")) {
                        tradeToken = token[j].substring(12)
                        break
                    }
                }
            }
        }
        return tradeToken
    }
    // ── JWT auth ───────────────────────────────────────────────────────────

    private const val KEY_JWT                    = "acc_jwt"
    /**
     * handleLoginExpired resets every one of these account keys. saveAccountInfo writes all of
     * them directly except the activation code.
     */
    private const val KEY_LOGGED_IN              = "acc_logged_in"
    private const val KEY_EMAIL                  = "acc_email"
    private const val KEY_USER_ID                = "acc_user_id"
    private const val KEY_NAME                   = "acc_name"
    private const val KEY_MEMBERSHIP             = "acc_membership"
    private const val KEY_MEMBERSHIP_EXPIRES     = "acc_membership_expires_at"
    private const val KEY_ACTIVATION_CODE        = "acc_activation_code"
    /**
     * Returns null for a valid address and a user-facing message otherwise. The address is trimmed
     * only for matching, so surrounding spaces still pass.
     */
    @JvmStatic
    fun validateEmail(email: String?): String? = when {
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> null
        else -> "请输入有效邮箱"
    }

    /**
     * Uses the same contract: null means valid. Lengths 8 through 64 pass, so 7 characters fails
     * the minimum and 65 fails the maximum. Length counts UTF-16 units.
     */
    @JvmStatic
    fun checkPasswordError(pass: String?): String? {
        return when {
            pass.isNullOrEmpty() -> "请输入密码"
            pass.length < 8 -> "密码至少 8 位"
            pass.length > 64 -> "密码最多 64 位"
            else -> null
        }
    }
    /**
     * Read as seconds, since isMembershipActive multiplies the value by 1000. A missing entry
     * reads as 0.
     */
    @JvmStatic
    fun getMembershipExpiresAt(context: Context): Long = getAccountPrefs(context).getLong(KEY_MEMBERSHIP_EXPIRES) ?: 0L
    @JvmStatic
    fun getJwt(context: Context): String? = getAccountPrefs(context).getStringOrEmpty(KEY_JWT)
    /** 会员是否在有效期内 */
    @JvmStatic
    fun isMembershipActive(context: Context): Boolean {
        val expiresAt = getMembershipExpiresAt(context)
        // Zero, which logout writes, and negative values mean no membership. Otherwise seconds are
        // scaled to milliseconds, so 100 becomes 100 000 ms.
        if (expiresAt <= 0) return false
        return expiresAt * 1000L > System.currentTimeMillis()
    }
    @JvmStatic
    fun isLargeFontScale(context: Context): Boolean {
        // A scale of 1.3 or more counts as large, so 1.0 and 1.15 do not.
        return context.resources.configuration.fontScale >= 1.3f
    }

    /** 是否已登录 */
    @JvmStatic
    fun isLoggedIn(context: Context): Boolean {
        // Requires both a non-empty JWT and a logged-in flag equal to true.
        return !getJwt(context).isNullOrEmpty() && getAccountPrefs(context).getBoolean(KEY_LOGGED_IN) == true
    }

    /**
     * 判断返回信息是否表示登录失效，若失效则清除本地登录态并返回 true。
     */
    @JvmStatic
    fun handleLoginExpired(context: Context, message: String?): Boolean {
        // A null or blank message never counts as expiry.
        if (message.isNullOrBlank()) return false
        val normalized = message.trim()
        // These are substring checks on the trimmed text, so a phrase matches anywhere inside a
        // longer server message.
        val expired = normalized.contains("登录已失效") ||
            normalized.contains("未登录或登录已失效") ||
            normalized.contains("其他设备") ||
            normalized.contains("账号不存在或已禁用")
        if (!expired) return false
        // Each field is overwritten with a blank value (empty string, 0, false, or none for
        // membership) rather than removed. Afterwards both isLoggedIn and isMembershipActive
        // return false.
        getAccountPrefs(context.applicationContext).apply {
            putString(KEY_JWT, "")
            putBoolean(KEY_LOGGED_IN, false)
            putString(KEY_EMAIL, "")
            putLong(KEY_USER_ID, 0)
            putString(KEY_NAME, "")
            putString(KEY_MEMBERSHIP, "none")
            putLong(KEY_MEMBERSHIP_EXPIRES, 0)
            putString(KEY_ACTIVATION_CODE, "")
        }
        return true
    }
    @JvmStatic
    fun saveAccountInfo(context: Context, info: AccountInfo) {
        // The membership text is always set to none, whatever info holds. isMembershipActive reads
        // only the expiry.
        getAccountPrefs(context).apply {
            putString(KEY_JWT, info.jwt)
            putString(KEY_EMAIL, info.email)
            putLong(KEY_USER_ID, info.userId)
            putString(KEY_NAME, info.name.orEmpty())
            putLong(KEY_MEMBERSHIP_EXPIRES, info.membershipExpiresAt)
            putString(KEY_MEMBERSHIP, "none")
            putBoolean(KEY_LOGGED_IN, true)
        }
        // Goes through saveActivationCode, so the code is trimmed and a null code is stored as
        // empty.
        saveActivationCode(context, info.activationCode)
    }
    @JvmStatic
    fun saveActivationCode(context: Context, activationCode: String?) {
        val normalized = activationCode?.trim().orEmpty()
        getAccountPrefs(context).putString(KEY_ACTIVATION_CODE, normalized)
    }
    @JvmStatic
    fun getActivationCode(base: AppCompatActivity): String? {
        val code = getAccountPrefs(base).getStringOrEmpty(KEY_ACTIVATION_CODE)
        // An empty entry gives null. The trim runs only after the emptiness test, so a
        // whitespace-only entry comes back as an empty string.
        return code?.takeIf { it.isNotEmpty() }?.trim()
    }
    /**
     * Builds a new ScriptDb on each call, always from the application context with the name
     * account. Callers may therefore pass any Context, such as the Activity in getActivationCode.
     */
    @JvmStatic
    fun getAccountPrefs(context: Context): ScriptDb =
        ScriptDb(context.applicationContext, "account")
    /**
     * Returns an unbuilt Room builder for BaseLogDatabase under a fixed name. The caller adds
     * options and calls build().
     */
    @JvmStatic
    fun createAccountDatabase(context: Context): RoomDatabase.Builder<BaseLogDatabase> {
        val name = "ralravexScript"
        if (name.isBlank()) {
            throw IllegalArgumentException("Cannot build a database with null or empty name. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
        }
        if (name == ":memory:") {
            throw IllegalArgumentException("Cannot build a database with the special name ':memory:'. If you are trying to create an in memory database, use Room.inMemoryDatabaseBuilder")
        }
        return Room.databaseBuilder(context, BaseLogDatabase::class.java, name)
    }
    @JvmStatic
    fun checkArgument(expression: Boolean, errorMessage: String?) {
        if (!expression) {
            throw IllegalArgumentException(errorMessage)
        }
    }
    @JvmStatic
    fun requireNonNull(obj: Any?, errorMessage: String?) {
        if (obj == null) {
            throw NullPointerException(errorMessage)
        }
    }
    @JvmStatic
    fun checkNotNegative(x: Int) {
        // Zero passes. A negative value throws an IllegalArgumentException with no message.
        if (x < 0) {
            throw IllegalArgumentException()
        }
    }
    /**
     * Prefers loading the resource through AppCompatResources. It falls back to the TypedArray's
     * own getDrawable when the attribute is unset, when it holds no resource id (such as an inline
     * colour), or when the compat load returns null.
     */
    @JvmStatic
    fun getDrawableFromAttrs(context: Context, a: TypedArray, index: Int): Drawable? {
        if (a.hasValue(index)) {
            val resId = a.getResourceId(index, 0)
            if (resId != 0) {
                val drawable = AppCompatResources.getDrawable(context, resId)
                if (drawable != null) return drawable
            }
        }
        return a.getDrawable(index)
    }
    /**
     * Uses the same fallback order as getDrawableFromAttrs, applied to colour state lists.
     */
    @JvmStatic
    fun getColorStateListFromAttrs(context: Context, attrs: TypedArray, index: Int): ColorStateList? {
        if (attrs.hasValue(index)) {
            val resId = attrs.getResourceId(index, 0)
            if (resId != 0) {
                val stateList: ColorStateList?  = AppCompatResources.getColorStateList(context, resId)
                if (stateList != null) return stateList
            }
        }
        return attrs.getColorStateList(index)
    }
    /**
     * Checks presence and reads the resource id from the wrapped TypedArray, while the fallback
     * uses the TintTypedArray's own getColorStateList.
     */
    @JvmStatic
    fun getColorStateList(context: Context, a: TintTypedArray, index: Int): ColorStateList? {
        if (a.wrappedTypeArray.hasValue(index)) {
            val resId = a.wrappedTypeArray.getResourceId(index, 0)
            if (resId != 0) {
                val stateList: ColorStateList?  = AppCompatResources.getColorStateList(context, resId)
                if (stateList != null) return stateList
            }
        }
        return a.getColorStateList(index)
    }
}
