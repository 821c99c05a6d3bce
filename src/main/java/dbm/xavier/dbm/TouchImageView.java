/*
 * Routes touches on an image view through a GestureDetector owned by an abstract listener. The
 * listener turns single taps into onClick and flings into one of four swipe callbacks, chosen by
 * the axis with the larger movement. A listener is built for the view and then handed to
 * setGestureDetector. Until then, touches get the plain ImageView handling.
 */
package dbm.xavier.dbm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView whose touches go through a GestureDetector to the GestureListener it is given.
 */
public class TouchImageView extends ImageView {
    private GestureListener gestureListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGestureDetector(GestureListener listener) {
        gestureListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureListener == null) {
            return super.onTouchEvent(event);
        }
        // The detector's result is returned directly, so once a listener is set the view's own
        // click handling never runs.
        return gestureListener.detector.onTouchEvent(event);
    }

    /**
     * Turns a fling into a swipe along its main direction, and a single tap into a click.
     */
    public abstract static class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private final GestureDetector detector;

        public GestureListener(TouchImageView view) {
            detector = new GestureDetector(view.getContext(), this);
        }

        public abstract void onSwipeRight();

        public abstract void onSwipeLeft();

        public abstract void onSwipeTop();

        public abstract void onSwipeBottom();

        public abstract void onClick();

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            // Horizontal wins only when strictly larger: dx=30, dy=-30 counts as vertical, and
            // since dy is not above 0 it calls onSwipeTop.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (dx > 0) onSwipeRight(); else onSwipeLeft();
            } else {
                if (dy > 0) onSwipeBottom(); else onSwipeTop();
            }
            return true;
        }
    }
}
