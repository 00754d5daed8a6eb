/*
 * Gives scripts SMS helpers: pulling a numeric code out of a message body, and listening for
 * incoming SMS broadcasts. startListening keeps a single BroadcastReceiver, unregistering any
 * earlier one first. Each broadcast's parts are joined into one body and passed with the sender to
 * the script callback through Rhino's global ContextFactory, using the scope given at
 * construction. stopListening unregisters the receiver, and both methods are synchronized so
 * replacing and removing it never interleave.
 */
package top.ralravex.script.js;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;

public class Sms {

    /**
     * Matches 4 to 8 digits not touching another digit: "code 123456, ref 9" gives "123456", while
     * an 11-digit run gives no match.
     */
    private static final Pattern CODE_PATTERN =
        Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

    private static final String TAG = "Sms";

    private final Context context;
    private final Scriptable scope;
    private BroadcastReceiver receiver;

    public Sms(Context context, Scriptable scope) {
        this.context = context;
        this.scope = scope;
    }

    /** 自动匹配 4-8 位验证码 */
    public String extractCode(String body) {
        return extractCode(body, 0);
    }

    /** 指定位数的验证码，0 = 自动匹配 4-8 位 */
    public String extractCode(String body, int size) {
        if (body == null || body.isEmpty()) return "";
        Pattern pattern;
        // A positive size compiles an exact-length pattern on each call, e.g. size 6 on "A1234567"
        // finds no bounded six-digit run and returns ""; zero or negative sizes use the 4–8
        // pattern.
        if (size > 0) {
            // 使用负向预查保证边界
            pattern = Pattern.compile("(?<!\\d)(\\d{" + size + "})(?!\\d)");
        } else {
            pattern = CODE_PATTERN;
        }
        Matcher m = pattern.matcher(body);
        // Only the first match is returned, and "" means no code was found.
        return m.find() ? m.group(1) : "";
    }

    public synchronized void startListening(Object callback) {
        if (!(callback instanceof Callable)) throw new IllegalArgumentException("参数必须是函数");
        Callable cb = (Callable) callback;
        // Any earlier receiver is removed first, so one callback is active at a time; synchronized
        // is reentrant, so this nested call does not block.
        stopListening();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent == null || intent.getAction() == null) return;
                if (!(Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())
                    || Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))) return;
                try {
                    // A long SMS arrives as several parts; their bodies are concatenated in order
                    // and the sender comes from the first part with a non-null address.
                    SmsMessage[] messages = extractMessages(intent);
                    if (messages == null || messages.length == 0) return;
                    String from = messages[0].getDisplayOriginatingAddress();
                    StringBuilder body = new StringBuilder();
                    for (SmsMessage msg : messages) {
                        if (msg == null) continue;
                        if (from == null) {
                            from = msg.getDisplayOriginatingAddress();
                        }
                        String text = msg.getDisplayMessageBody();
                        if (text != null) body.append(text);
                    }
                    if (from == null) from = "";
                    String content = body.toString();
                    ContextFactory factory = ContextFactory.getGlobal();
                    // Without a usable global factory the message is dropped without calling the
                    // script.
                    if (factory == null || factory.isSealed()) return;
                    String sender = from;
                    // factory.call enters a Rhino Context on the receiver's thread for the
                    // callback; an exception thrown by the script is caught below and only logged.
                    factory.call((cx) -> {
                        cb.call(cx, scope, scope, new Object[]{sender, content});
                        return null;
                    });
                } catch (Exception e) {
                    Log.w(TAG, "onReceive failed: " + e.getMessage());
                }
            }
        };
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Priority 1000 places this receiver ahead of lower-priority receivers when the broadcast
        // is delivered in order.
        filter.setPriority(1000);
        // From API 33 the export flag is passed explicitly; RECEIVER_EXPORTED lets broadcasts sent
        // from outside the app reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public synchronized void stopListening() {
        if (receiver != null) {
            try {
                // Unregister failures, such as a receiver that was already removed, are ignored so
                // the field is still cleared.
                context.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
    }

    // ===================== 内部辅助 =====================

    private static SmsMessage[] extractMessages(Intent intent) {
        // Decodes the PDUs carried by the received intent into SmsMessage objects, one per message
        // part.
        return Telephony.Sms.Intents.getMessagesFromIntent(intent);
    }
}
