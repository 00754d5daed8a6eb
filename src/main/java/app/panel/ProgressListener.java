package app.panel;

/**
 * Told where the log scroller's thumb is: fraction 0..1 along the track, and whether the drag has
 * ended (true) or is still moving (false).
 */
public interface ProgressListener {
    void updatePageIndicator(float fraction, boolean fromUser);
}
