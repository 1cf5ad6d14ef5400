package imok.app.com.imok.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView whose single child holds screens side by side. Each screen is made as
 * wide as this view, and a swipe ends on a whole screen: a fling moves one screen in its direction,
 * a slow drag settles on the nearest one.
 */
public class SnappingHorizontalScrollView extends HorizontalScrollView {

    public interface OnScreenSwitchListener {
        void onScreenSwitched(int screen);
    }

    private int currentScreen = 0;
    private boolean flung;
    private OnScreenSwitchListener onScreenSwitchListener;

    public SnappingHorizontalScrollView(Context context) {
        super(context);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappingHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
        this.onScreenSwitchListener = listener;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Scrolls to the screen, kept within the first and the last one, and tells the listener when
     * the screen changes.
     */
    public void setCurrentScreen(int screen, boolean animate) {
        screen = Math.max(0, Math.min(screen, getScreenCount() - 1));
        int x = screen * getWidth();
        if (animate) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
        if (screen != currentScreen) {
            currentScreen = screen;
            if (onScreenSwitchListener != null) {
                onScreenSwitchListener.onScreenSwitched(screen);
            }
        }
    }

    private int getScreenCount() {
        if (getChildCount() == 0) {
            return 1;
        }
        if (!(getChildAt(0) instanceof ViewGroup)) {
            return 1;
        }
        return Math.max(1, ((ViewGroup) getChildAt(0)).getChildCount());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        if (width == 0 || getChildCount() == 0 || !(getChildAt(0) instanceof ViewGroup)) {
            return;
        }
        ViewGroup screens = (ViewGroup) getChildAt(0);
        boolean changed = false;
        for (int i = 0; i < screens.getChildCount(); i++) {
            ViewGroup.LayoutParams lp = screens.getChildAt(i).getLayoutParams();
            if (lp.width != width) {
                lp.width = width;
                changed = true;
            }
        }
        if (changed) {
            screens.forceLayout();
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the same screen in view once the screens have their new width.
        post(new Runnable() {
            @Override
            public void run() {
                scrollTo(currentScreen * getWidth(), 0);
            }
        });
    }

    @Override
    public void fling(int velocityX) {
        flung = true;
        setCurrentScreen(currentScreen + (velocityX > 0 ? 1 : -1), true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        flung = false;
        boolean handled = super.onTouchEvent(ev);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung
                && getWidth() > 0) {
            setCurrentScreen((getScrollX() + getWidth() / 2) / getWidth(), true);
        }
        return handled;
    }
}
