package app.ui;

/**
 * Marks the receiver of row clicks of the settings list (ui.MenuAdapter.listener); the click itself
 * is handled by ui.ActionClickListener type 2, which reads the fragment from the receiver.
 */
public interface ItemCallback {
}
