package app.ui;

/**
 * Marks the receiver of switch changes of the settings list (ui.MenuAdapter.fragment); the change
 * itself is handled by SwitchCheckListener, which reads the fragment from the receiver.
 */
public interface ItemListener {
}
