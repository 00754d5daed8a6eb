/*
 * Vertical fast-scroll track that draws a round thumb at `fraction` along a padded line. The host
 * feeds state in through updateState; touches move the thumb through moveThumb and report the
 * fraction to the listener. `dragging` is set for the whole gesture, and it links the parts. While
 * it is true, outside updates cannot move the thumb and onDraw adds a bubble showing the label,
 * index, total and percentage. Drawing and touch both use the same 16dp top and bottom padding, so
 * the thumb position and the touch mapping agree.
 */
package top.ralravex.script.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.panel.ProgressListener;
import app.util.ActivityUtils;

import java.util.Locale;

import top.ralravex.script.R;

public class FastLogScroller extends View {
   /**
    * Flag 1 is Paint.ANTI_ALIAS_FLAG. The one paint is reused for the track, thumb, bubble and
    * text, so each drawing step sets its own color and style first.
    */
   public final Paint paint = new Paint(1);
   public final RectF bubbleRect = new RectF();
   public final Drawable thumbIcon;
   public ProgressListener listener;
   /**
    * Kept in 0..1. It starts at 1, so the thumb sits at the bottom before the first update.
    */
   public float fraction = 1f;
   public boolean dragging;
   public int currentIndex = 0;
   public int totalCount = 0;
   public String label = "--:--:--";

   public FastLogScroller(Context context, AttributeSet attrs) {
      super(context, attrs);
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      setClickable(true);
      thumbIcon = context.getDrawable(R.drawable.ic_log_scroller_thumb);
   }

   public final void updateState(float progress, int index, int total, String timeText) {
      // During a drag, outside scroll updates leave the thumb under the finger. Index, total and
      // label still refresh.
      if (!dragging) {
         fraction = Math.max(0f, Math.min(1f, progress));
      }
      currentIndex = Math.max(0, index);
      totalCount = Math.max(0, total);
      label = timeText == null ? "--:--:--" : timeText;
      invalidate();
   }

   // Maps the touch position on the track to a fraction and a 1-based item index.
   public final void moveThumb(float touchY) {
      float d = getResources().getDisplayMetrics().density;
      float pad = 16f * d;
      // Example at density 2: the padding is 32px, a 432px view gives a 368px track, and touchY
      // 216 gives (216-32)/368 = 0.5. Math.max(1, …) keeps the divisor positive when the view is
      // shorter than its padding.
      fraction = Math.max(0f, Math.min(1f, (touchY - pad) / Math.max(1f, getHeight() - pad - pad)));
      // Example: with totalCount 101 and fraction 0.5, round(50)+1 = 51. The result is clamped to
      // 1..totalCount, and it is 0 when there are no items.
      currentIndex = totalCount <= 0 ? 0 : Math.min(totalCount, Math.max(1, Math.round(fraction * (totalCount - 1)) + 1));
      invalidate();
   }

   @Override
   public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float d = getResources().getDisplayMetrics().density;
      float x = getWidth() / 2f;
      float top = 16f * d;
      float bottom = getHeight() - 16f * d;
      float size = 22f * d;
      paint.setColor(0xFFD9EEDD);
      paint.setStrokeWidth(2f * d);
      paint.setStrokeCap(Paint.Cap.ROUND);
      canvas.drawLine(x, top, x, bottom, paint);
      // Uses the same padded span as moveThumb, so a thumb drawn at a given fraction sits where a
      // touch would produce that fraction.
      float y = top + Math.max(1f, bottom - top) * fraction;
      int primary = ActivityUtils.resolveColor(androidx.appcompat.R.attr.colorPrimary, this);
      paint.setColor(primary);
      canvas.drawCircle(x, y, size / 2f, paint);
      if (thumbIcon != null) {
         float icon = size * 0.62f;
         int left = Math.round(x - icon / 2f);
         int t = Math.round(y - icon / 2f);
         int right = Math.round(x + icon / 2f);
         int b = Math.round(y + icon / 2f);
         // mutate() gives this drawable its own state, so the white tint does not change other
         // users of the same resource.
         Drawable icon2 = thumbIcon.mutate();
         icon2.setTint(Color.WHITE);
         icon2.setBounds(left, t, right, b);
         icon2.draw(canvas);
      }
      // While dragging, show a bubble with time, position and percentage next to the thumb
      if (dragging) {
         // The %,d format adds grouping commas. Example: "12:03:04 · 1,234 / 5,000 · 25%".
         String text = String.format(Locale.CHINESE, "%s · %,d / %,d · %d%%", label, currentIndex, totalCount, Math.round(fraction * 100f));
         paint.setTextSize(12f * d);
         paint.setTypeface(Typeface.DEFAULT_BOLD);
         // The bubble width is capped at 220dp. The text is centred, so longer text is not
         // wrapped.
         float width = Math.min(220f * d, paint.measureText(text) + 24f * d);
         float right = x - size / 2f - 8f * d;
         // Clamps the top between 8dp and height−48dp, so the 40dp bubble keeps an 8dp margin
         // inside the view at both ends.
         float bubbleTop = Math.max(8f * d, Math.min(getHeight() - 48f * d, y - 20f * d));
         paint.setColor(primary);
         bubbleRect.set(right - width, bubbleTop, right, bubbleTop + 40f * d);
         canvas.drawRoundRect(bubbleRect, 8f * d, 8f * d, paint);
         paint.setColor(Color.WHITE);
         paint.setTextAlign(Paint.Align.CENTER);
         canvas.drawText(text, bubbleRect.centerX(), bubbleRect.centerY() + 4f * d, paint);
         // Restores the default alignment because the paint is shared with later draws.
         paint.setTextAlign(Paint.Align.LEFT);
      }
   }

   @Override
   public final boolean onTouchEvent(MotionEvent event) {
      // DOWN and MOVE report the fraction with false, meaning the drag is in progress. UP and
      // CANCEL apply the final position, clear `dragging`, and report with true.
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_MOVE:
            dragging = true;
            moveThumb(event.getY());
            if (listener != null) {
               listener.updatePageIndicator(fraction, false);
            }
            return true;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            moveThumb(event.getY());
            dragging = false;
            if (listener != null) {
               listener.updatePageIndicator(fraction, true);
            }
            // Redraws once more now that `dragging` is false, so the bubble disappears.
            invalidate();
            // The view is clickable and overrides onTouchEvent, so the click is raised here to
            // keep click handling and accessibility consistent.
            super.performClick();
            return true;
      }
      return super.onTouchEvent(event);
   }

   @Override
   public final boolean performClick() {
      super.performClick();
      return true;
   }

   public void setListener(ProgressListener listener) {
      this.listener = listener;
   }
}
