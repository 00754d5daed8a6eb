package app.callbacks;

/** Told when a pending request (such as the screen-capture consent) has been answered. */
public interface DismissListener {
    void onDismiss();
}
