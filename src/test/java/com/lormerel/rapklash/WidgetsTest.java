/*
 * Robolectric tests that check three custom widgets by their visible results. A helper attaches
 * one RecyclerView, whose ColumnGridLayoutManager is built with a target of 3, to an activity
 * three times at a fixed width and records the span count after each attach. The screen tests then
 * compare those counts across sizes. The other tests inflate tint_test to read TintableImageView
 * colour filters, and bind a CustomCheckboxPreference through a PreferenceGroupAdapter to inspect
 * its title view.
 */
package com.lormerel.rapklash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Used by the tint and preference tests; the grid helper builds a real activity instead,
     * because it needs a content view to attach the list to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The span count after each of three attaches of the same list of the given width.
     */
    private String spanCountsOnAttach(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        String counts = "";
        // Each pass attaches, measures and removes the same view and manager, so any change in the
        // span count between attaches shows up as different numbers in the result.
        for (int i = 0; i < 3; i++) {
            content.addView(recyclerView, new FrameLayout.LayoutParams(width, 100));
            Host.idle();
            counts += manager.getSpanCount() + " ";
            content.removeView(recyclerView);
        }
        // Trimming drops the space after the last count, giving strings such as "5 5 5".
        return counts.trim();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnGridWidensTheSpanCountOnALargeScreen() {
        // On a large screen, a 2000-pixel list widens to 5 spans, while a 1200-pixel list keeps
        // the target of 3.
        assertEquals("5 5 5", spanCountsOnAttach(2000));
        assertEquals("3 3 3", spanCountsOnAttach(1200));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void columnGridKeepsTheTargetOnANormalScreen() {
        // The qualifiers keep the same dimensions but use the normal size class, and the target of
        // 3 holds, so the widening depends on the size class as well as the width.
        assertEquals("3 3 3", spanCountsOnAttach(2000));
    }

    @Test
    public void tintableImageViewColoursItsDrawable() {
        View layout = LayoutInflater.from(context).inflate(R.layout.tint_test, null);
        TintableImageView colour = layout.findViewById(R.id.tinted_colour);
        TintableImageView states = layout.findViewById(R.id.tinted_states);

        // Both views start with SRC_IN filters taken from tint_test, and the states view changes
        // colour when pressed.
        assertEquals(new PorterDuffColorFilter(0xff00ff00, PorterDuff.Mode.SRC_IN), colour.getColorFilter());
        assertEquals(new PorterDuffColorFilter(0xff0000ff, PorterDuff.Mode.SRC_IN), states.getColorFilter());
        states.setPressed(true);
        assertEquals(new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN), states.getColorFilter());

        // setTint replaces both the colour and the mode, so the filter afterwards uses MULTIPLY
        // instead of SRC_IN.
        colour.setTint(ColorStateList.valueOf(0xff123456), PorterDuff.Mode.MULTIPLY);
        assertEquals(new PorterDuffColorFilter(0xff123456, PorterDuff.Mode.MULTIPLY), colour.getColorFilter());
    }

    @Test
    public void customCheckboxPreferenceTitleWraps() {
        PreferenceScreen screen = new PreferenceManager(context).createPreferenceScreen(context);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line");
        screen.addPreference(preference);
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        // The view type for position 0 selects the preference's layout, and binding fills the
        // title set above.
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);

        TextView title = (TextView) holder.findViewById(android.R.id.title);
        assertEquals("A title long enough to need a second line", title.getText().toString());
        // Allowing more than one line lets the long title wrap rather than being cut to one line.
        assertTrue(title.getMaxLines() > 1);
    }
}
