/*
 * Robolectric tests on a 360x640dp xhdpi screen check the framework helpers by calling them and
 * reading back Android state. UiQuery and Progress are judged by view visibility and text, Log by
 * the lines Robolectric captures, and ClockTimer by advancing the main looper's clock.
 * ComparableComparator, StringUtils and AndroidUtils are checked on plain values, the last against
 * network states set on the shadowed ConnectivityManager. The Log test plants a Timber tree and
 * uproots it in a finally block. The Progress test resets the static counter before counting, on
 * an activity launched through Host.
 */
package com.peldelio.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvivia.app.Host;
import com.peldelio.framework.utilities.AndroidUtils;
import com.peldelio.framework.utilities.ClockTimer;
import com.peldelio.framework.utilities.ComparableComparator;
import com.peldelio.framework.utilities.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FrameworkRulesTest {
    /**
     * The Robolectric application, used both to build the views and to look up the connectivity
     * service.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void uiQueryTypedAccessVisibilityInflationAndModel() {
        LinearLayout root = new LinearLayout(context);
        TextView text = new TextView(context);
        text.setId(R.id.Text);
        root.addView(text);
        UiQuery ui = new UiQuery(root);

        assertSame(text, ui.id(R.id.Text).as(TextView.class));
        // R.id.Content is not in this tree, so the query matches nothing: as gives null, and is
        // gives false even for View itself.
        assertNull(ui.id(R.id.Content).as(TextView.class));
        assertTrue(ui.id(R.id.Text).is(TextView.class));
        assertFalse(ui.id(R.id.Text).is(Button.class));
        assertFalse(ui.id(R.id.Content).is(View.class));

        // Hiding means GONE, not INVISIBLE, so the view also gives up its layout space.
        ui.id(R.id.Text).visible(false);
        assertEquals(View.GONE, text.getVisibility());
        ui.id(R.id.Text).visible(true);
        assertEquals(View.VISIBLE, text.getVisibility());
        // textOrGone hides the view for empty or null text; otherwise it sets the text and shows
        // the view again.
        ui.id(R.id.Text).textOrGone("");
        assertEquals(View.GONE, text.getVisibility());
        ui.id(R.id.Text).textOrGone("Oper");
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Oper", text.getText().toString());
        ui.id(R.id.Text).textOrGone(null);
        assertEquals(View.GONE, text.getVisibility());

        // With a parent and attach true, the new row becomes root's second child and the returned
        // query is rooted at it. Text set through that query therefore lands in root's child.
        UiQuery row = ui.inflateUi(null, android.R.layout.simple_list_item_1, root, true);
        assertEquals(2, root.getChildCount());
        assertSame(root.getChildAt(1), row.getRootView());
        row.id(android.R.id.text1).text("Zeile");
        assertEquals("Zeile", ((TextView) root.getChildAt(1)).getText().toString());
        // With no parent and attach false, the inflated view stays detached, so root still has two
        // children.
        UiQuery loose = ui.inflateUi(null, android.R.layout.simple_list_item_1, null, false);
        assertNull(loose.getRootView().getParent());
        assertEquals(2, root.getChildCount());

        Object model = new Object();
        assertFalse(row.isModel(model));
        row.model(model);
        assertTrue(row.isModel(model));
        // A model is matched only against the object stored with model(); any other object gives
        // false.
        assertFalse(row.isModel(new Object()));
    }

    @Test
    public void logTakesPercentSignsWithoutArgsAndFormatsWithArgs() {
        LogSource source = new LogSource() {
            @Override
            public String getLogSourceName() {
                return "Quelle";
            }
        };
        // A debuggable app plants this tree (App.onCreate); Robolectric's manifest is not debuggable.
        Timber.DebugTree tree = new Timber.DebugTree();
        Timber.plant(tree);
        try {
            // With no format arguments the text is logged as is, so an invalid sequence like %zz
            // neither throws nor is altered.
            Log.verbose(source, "play", "https://host/a%20b%zz.m3u8");
            Log.debug(source, "json", "{\"rabatt\":\"50%\"}");
            // With arguments the message is formatted, and the logged line starts with the method
            // label and a colon.
            Log.debug(source, "upload", "%d events uploaded (%s)", 3, "[]");
            // The timer message gets no arguments, so its %s stays literal.
            Log.stopTimerSafe(Log.startTimerSafe(), source, "read", "100% %s");
        } finally {
            // Uprooting in finally keeps the tree from logging in later tests even when a call
            // throws.
            Timber.uproot(tree);
        }
        String all = "";
        // The source name serves as the log tag, so every line from these calls is gathered under
        // "Quelle".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Quelle"))
            all += item.msg + "\n";
        assertTrue(all, all.contains("a%20b%zz.m3u8"));
        assertTrue(all, all.contains("50%"));
        assertTrue(all, all.contains("upload: 3 events uploaded ([])"));
        assertTrue(all, all.contains("100% %s"));
    }

    @Test
    public void progressCountsStartsAndStopsAndResets() throws Exception {
        Host.server(0);
        com.elvivia.app.Activity activity = Host.launch(null, null, null);
        View progress = activity.findViewById(R.id.ContentProgress);
        // The counter lives in static state, so it is reset first to drop any count left by other
        // code.
        Progress.reset();
        assertEquals(View.GONE, progress.getVisibility());
        Progress.start();
        Progress.start();
        // Two starts need two stops: after one stop the count is 1 and the view stays visible.
        Progress.stop();
        assertEquals(View.VISIBLE, progress.getVisibility());
        Progress.stop();
        assertEquals(View.GONE, progress.getVisibility());
        // A stop at zero does not push the count negative, so one start afterwards shows the view
        // again.
        Progress.stop();
        Progress.start();
        assertEquals(View.VISIBLE, progress.getVisibility());
        Progress.start();
        // Reset hides the view at once, whatever the count (here 1).
        Progress.reset();
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * Moves the paused main looper's clock forward, which is the time the ClockTimer checks see
     * pass.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void clockTimerSumsRunningTimeAndIgnoresRepeats() {
        ClockTimer timer = new ClockTimer();
        pass(300);
        assertEquals(0, timer.getClock());
        timer.start();
        pass(1000);
        timer.start();
        pass(500);
        timer.stop();
        timer.stop();
        pass(2000);
        assertEquals(1500, timer.getClock());
        timer.start();
        pass(250);
        assertEquals(1750, timer.getClock());
        timer.stop();
        pass(100);
        assertEquals(1750, timer.getClock());
    }

    public static class Row {
        public Long value;

        Row(Long value) {
            this.value = value;
        }
    }

    @Test
    public void comparableComparatorOrdersNullsFirst() {
        ComparableComparator<Row> byValue = new ComparableComparator<>(Row.class, "value");
        assertTrue(byValue.compare(new Row(null), new Row(1L)) < 0);
        assertTrue(byValue.compare(new Row(1L), new Row(null)) > 0);
        assertEquals(0, byValue.compare(new Row(null), new Row(null)));
        assertTrue(byValue.compare(new Row(2L), new Row(10L)) < 0);
        assertTrue(new ComparableComparator<Row>(null, "value").compare(new Row(10L), new Row(2L)) > 0);
    }

    @Test
    public void secondsToHumanShortShowsHoursOnlyFromAnHour() {
        assertEquals("00:00", StringUtils.secondsToHumanShort(0));
        assertEquals("05:09", StringUtils.secondsToHumanShort(309));
        assertEquals("59:59", StringUtils.secondsToHumanShort(3599));
        assertEquals("1:05:09", StringUtils.secondsToHumanShort(3909));
        assertEquals("12:00:00", StringUtils.secondsToHumanShort(43200));
    }

    @Test
    public void androidUtilsHasOneDeviceClassAndFollowsTheNetwork() {
        // Exactly one device class flag must be set, and under this screen config it is the
        // smartphone one.
        int flags = (AndroidUtils.isSmartphone ? 1 : 0) + (AndroidUtils.isTablet ? 1 : 0) + (AndroidUtils.isTelevision ? 1 : 0);
        assertEquals(1, flags);
        assertTrue(AndroidUtils.isSmartphone);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The check follows the active network: connected gives true, while disconnected or no
        // active network at all gives false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(AndroidUtils.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(AndroidUtils.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(AndroidUtils.isNetworkAvailable());
    }
}
