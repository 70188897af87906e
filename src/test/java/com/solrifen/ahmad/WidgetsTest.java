/*
 * Checks two custom views inside a Robolectric activity. The first is SlidingPanel's shown and
 * hidden states, with and without animation. The second is the span count ColumnGridLayoutManager
 * settles on for a RecyclerView under given screen qualifiers. The main looper is idled for set
 * times so that animations finish and layout passes run before values are read.
 */
package com.solrifen.ahmad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Each test instance gets a freshly created, set-up activity to host its views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void slidingPanelSlidesInAndOut() {
        RelativeLayout parent = new RelativeLayout(activity);
        activity.setContentView(parent);
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "450").build());
        panel.addView(new View(activity), new ViewGroup.LayoutParams(100, 80));
        parent.addView(panel);

        panel.slideShown(true, true);
        // A shown panel is anchored to the bottom of its RelativeLayout parent.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) panel.getLayoutParams())
                .getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(450, panel.getAnimation().getDuration());
        // Idling 500 ms, longer than the 450 ms duration, lets the slide-in finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Showing a panel that is already shown starts no new animation.
        panel.slideShown(true, true);
        assertNull(panel.getAnimation());

        panel.slideShown(false, true);
        assertEquals(450, panel.getAnimation().getDuration());
        // During the slide-out the panel stays visible; it becomes GONE only once the animation
        // ends.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, panel.getVisibility());

        // With animation off, visibility changes at once and no animation is left on the view.
        panel.slideShown(true, false);
        assertEquals(View.VISIBLE, panel.getVisibility());
        panel.slideShown(false, false);
        assertEquals(View.GONE, panel.getVisibility());
        assertNull(panel.getAnimation());
    }

    private int spanCount() {
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        // The span count of 2 given here is what the phone configuration keeps.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The list is laid out twice the screen's width across and 400 px high.
        parent.addView(recyclerView, new FrameLayout.LayoutParams(screenWidth * 2, 400));
        // Idling lets the layout pass run, so the span count is read after the manager has worked
        // it out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneKeepsTheMinimumSpanCount() {
        // At a 360dp width the count stays at the 2 passed to the constructor.
        assertEquals(2, spanCount());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp")
    public void tabletTakesTheColumnsClosestToTheScreenShare() {
        // Twice the screen's width at half the screen per column: four columns.
        assertEquals(4, spanCount());
    }
}
