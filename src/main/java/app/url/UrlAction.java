/*
 * Parses action entries from a JSON object's name field and handles one kind of them. parseActions
 * splits the field on semicolons and gives each part the type of the first prefix it starts with.
 * It drops parts typed 1 and reads quoted arguments between parentheses into args. handleTidAction
 * then works on the args of one parsed action.
 */
package app.url;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public final class UrlAction {
    public String[] args;
    public int type;

    public static ArrayList parseActions(JSONObject jsonObject) {
        ArrayList arrayList = new ArrayList();
        // A null object gives an empty list, and so does a missing or empty name below.
        if (jsonObject == null) {
            return arrayList;
        }
        String optString = jsonObject.optString("name", "");
        String[] parts;
        if (!TextUtils.isEmpty(optString)) {
            parts = optString.split(";");
        } else {
            parts = null;
        }
        for (int i = 0; parts != null && i < parts.length; i++) {
            String part = parts[i];
            // type 1 ("none") means the entry is not an action
            int type = 1;
            if (!TextUtils.isEmpty(part)) {
                // Candidates are tried in order and the first matching prefix wins; an empty part,
                // or one with no matching prefix, stays type 1.
                for (int candidate : new int[] {1, 2, 3, 4, 5, 6}) {
                    String prefix;
                    switch (candidate) {
                        case 1:
                            prefix = "none";
                            break;
                        case 2:
                            prefix = "js://wappay";
                            break;
                        case 3:
                            prefix = "js://update";
                            break;
                        case 4:
                            prefix = "loc:openweb";
                            break;
                        case 5:
                            prefix = "loc:setResult";
                            break;
                        case 6:
                            prefix = "loc:exit";
                            break;
                        default:
                            // Unreachable, since candidate only takes the values 1 to 6.
                            throw null;
                    }
                    if (part.startsWith(prefix)) {
                        type = candidate;
                        break;
                    }
                }
            }
            if (type != 1) {
                UrlAction urlAction = new UrlAction();
                urlAction.type = type;
                ArrayList argList = new ArrayList();
                // The arguments lie between the first '(' and the last ')'; if either is missing,
                // or they are reversed, args stays null.
                int open = part.indexOf('(');
                int close = part.lastIndexOf(')');
                String[] args;
                if (open != -1 && close != -1 && close > open) {
                    // arguments are written as ('a', 'b', ...)
                    String[] pieces = part.substring(open + 1, close).split("' *, *'", -1);
                    // For loc:openweb('a', 'b'), the inner text 'a', 'b' splits into 'a and b',
                    // and trimming and removing the quotes gives a and b. The limit -1 keeps empty
                    // trailing pieces.
                    for (String piece : pieces) {
                        argList.add(piece.trim().replaceAll("'", "").replaceAll("\"", ""));
                    }
                    args = (String[]) argList.toArray(new String[0]);
                } else {
                    args = null;
                }
                urlAction.args = args;
                arrayList.add(urlAction);
            }
        }
        return arrayList;
    }

    public static void handleTidAction(UrlAction urlAction) {
        String[] args = urlAction.args;
        // The action needs exactly three args. args must not be null: an action parsed without
        // parentheses has null args, and reading length would throw.
        if (args.length != 3) {
            return;
        }
        if (TextUtils.equals("tid", args[0])) {
            // The SDK's tid store, opened with the context that the SDK keeps globally.
            com.alipay.sdk.m.x.a tidManager = com.alipay.sdk.m.x.a.a(com.alipay.sdk.m.w.b.c().a);
            // Both values must be non-empty; otherwise nothing is passed on.
            if (!TextUtils.isEmpty(args[1]) && !TextUtils.isEmpty(args[2])) {
                tidManager.a(args[1], args[2]);
            }
        }
    }
}
