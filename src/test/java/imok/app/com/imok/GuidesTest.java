/*
 * Tests the two swipeable guides: TagGuide with its SnappingHorizontalScrollView, and the tutorial
 * Guide. State is read as the lit dot index plus the visible arrows, for example "1<>". Arrow taps
 * and synthetic touch swipes move between the six screens and are checked against that state and
 * getCurrentScreen. The tutorial is checked opening from the first launch and from the preferences
 * help row, and closing.
 */
package imok.app.com.imok;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import imok.app.com.imok.tutorial.Guide;
import imok.app.com.imok.util.SnappingHorizontalScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static imok.app.com.imok.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Job 20 (TagGuide) and job 21 (the tutorial). */
@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

    @Before
    public void setUp() {
        reset();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idles after the click so the scroll and indicator updates posted by the guide have run
        // before state is read.
        idle();
    }

    /** Which dot is on, checking that exactly one is; and which arrows show. */
    private static String state(Activity guide) {
        int[] dots = {R.id.ind0, R.id.ind1, R.id.ind2, R.id.ind3, R.id.ind4, R.id.ind5};
        int on = -1;
        for (int i = 0; i < dots.length; i++) {
            // A dot counts as lit when its background was created from indicator_on; the assertion
            // fails if a second dot is also lit.
            if (shadowOf(guide.findViewById(dots[i]).getBackground()).getCreatedFromResId() == R.drawable.indicator_on) {
                assertEquals(-1, on);
                on = i;
            }
        }
        // Joins the dot index with "<" and ">" for visible arrows, for example 0 with only the
        // right arrow gives "0>".
        return on + (guide.findViewById(R.id.arrow_l).getVisibility() == View.VISIBLE ? "<" : "")
                + (guide.findViewById(R.id.arrow_r).getVisibility() == View.VISIBLE ? ">" : "");
    }

    /** A finger moving across the screens from fromX to toX in the given time. */
    private static void swipe(View v, float fromX, float toX, long millis) {
        long t = SystemClock.uptimeMillis();
        // Touches at mid-height, so only horizontal movement matters.
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Ten evenly spaced moves: for 0.8w to 0.5w over 60 ms, each step moves 0.03w left and is
        // 6 ms later.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    @Test
    public void tagGuideFromTheMainScreenMovesOneScreenAtATime() throws Exception {
        registerUser("Bia", "+5511911112222");
        MainScreen main = (MainScreen) next(launch());
        main.getActionBar().getCustomView().findViewById(R.id.clikable).performClick();
        Activity guide = opened(TagGuide.class);
        SnappingHorizontalScrollView scroll = (SnappingHorizontalScrollView) guide.findViewById(R.id.scroll);
        // Six pages in the scroll's single child match the six indicator dots.
        assertEquals(6, ((ViewGroup) scroll.getChildAt(0)).getChildCount());
        assertEquals("0>", state(guide));

        click(guide, R.id.arrow_r);
        assertEquals("1<>", state(guide));
        click(guide, R.id.arrow_l);
        assertEquals("0>", state(guide));

        int w = scroll.getWidth();
        assertTrue(w > 0);
        // Each page is as wide as the scroll, so one screen is exactly one page.
        assertEquals(w, ((ViewGroup) scroll.getChildAt(0)).getChildAt(3).getWidth());
        // a quick swipe to the left shows the next screen
        swipe(scroll, w * 0.8f, w * 0.5f, 60);
        assertEquals("1<>", state(guide));
        // Five more right taps from screen 1 would pass the end, so reaching 5 with only the left
        // arrow shows the guide stops at the last screen.
        for (int i = 0; i < 5; i++) click(guide, R.id.arrow_r);
        assertEquals("5<", state(guide));
        assertEquals(5, scroll.getCurrentScreen());

        click(guide, R.id.btn_buy_itag);
        Intent buy = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The buy button opens an https page through an ACTION_VIEW intent.
        assertTrue(buy.getData().toString().startsWith("https://"));
        click(guide, R.id.imageView15);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aSlowDragSettlesOnTheNearestScreen() throws Exception {
        Activity guide = start(new Intent(app(), TagGuide.class));
        SnappingHorizontalScrollView scroll = (SnappingHorizontalScrollView) guide.findViewById(R.id.scroll);
        int w = scroll.getWidth();
        // less than half a screen: back to the first
        swipe(scroll, w * 0.9f, w * 0.6f, 3000);
        assertEquals("0>", state(guide));
        // more than half: the next one
        swipe(scroll, w * 0.9f, w * 0.2f, 3000);
        assertEquals("1<>", state(guide));
        assertEquals(1, scroll.getCurrentScreen());
    }

    @Test
    public void theTutorialOpensAfterRegistrationAndFromHelpAndCloses() throws Exception {
        registerUser("Bia", "+5511911112222");
        // The "first" extra is what makes the main screen open the tutorial after registration.
        start(new Intent(app(), MainScreen.class).putExtra("first", true));
        Activity tutorial = opened(Guide.class);
        click(tutorial, R.id.guide_close);
        assertTrue(tutorial.isFinishing());

        MainScreen main = (MainScreen) next(launch());
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(5);
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferencesFragment) f.getView().findViewById(R.id.ajuda).performClick();
        }
        // Opened from help, the tutorial still offers its close button.
        assertEquals(View.VISIBLE, opened(Guide.class).findViewById(R.id.guide_close).getVisibility());
    }
}
