/*
 * Holds an AccountFragment reference for the item callback and listener interfaces it implements.
 */
package app.account;

import app.ui.ItemCallback;
import app.ui.ItemListener;

/** 适配器回调接口的实现，持有 AccountFragment。 */
public final class OwnerHolder
        implements ItemCallback, ItemListener {
    public final AccountFragment owner;
    public OwnerHolder(AccountFragment owner) { this.owner = owner; }
}
