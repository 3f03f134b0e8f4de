package com.dradafen.usmart.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.CreateEventActivity;
import com.dradafen.usmart.activity.CreateTimerActivityNew;
import com.dradafen.usmart.activity.DeviceRemoteActivity;
import com.dradafen.usmart.activity.ScheduleActivity1;
import com.dradafen.usmart.activity.TimerActivity1;
import com.dradafen.usmart.devices.DeviceSteps;
import com.dradafen.usmart.stub.PlugTasks;
import com.dradafen.usmart.stub.StandInDevice;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.ConvertUtil;

import org.eclipse.paho.client.mqttv3.MqttMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    private final TestHost host = new TestHost();
    /**
     * The default zone is captured when the instance is built, before utc() changes it, so
     * restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Set by open(). sn, onPlug, count checks and task reads all go through it, so open must run
     * first.
     */
    private PlugTasks tasks;

    @Before
    public void utc() {
        // With a zero-offset zone the GMT hour, minute and week the tests expect equal the local
        // ones, unless a test sets another zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** A task as the plug keeps it (hour, minute and week in GMT). */
    static Map<String, Object> task(int mode, int enable, int week, int hour, int minute, int countSec) {
        // Insertion order is kept, so show() and the plug see the fields in this order. In these
        // tests mode 2 tasks appear on the countdown list (countSec 90 lists as 1:30) and modes 0
        // and 1 on the schedule list.
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("enable", enable);
        t.put("mode", mode);
        t.put("week", week);
        t.put("hour", hour);
        t.put("minute", minute);
        t.put("second", 0);
        t.put("switch", 1);
        t.put("countSec", countSec);
        t.put("name", "ulexa");
        return t;
    }

    /** Signs a new user in with the plug holding these tasks, opens the plug remote and from it the screen behind button. */
    <T extends Activity> T open(int button, Class<T> screen, List<Map<String, Object>> onPlug) {
        Activity main = host.signIn();
        StandInDevice plug = StubServer.start().plug;
        tasks = plug.tasks;
        // The plug's tasks are replaced under its lock, each added through command 102, so sn(i)
        // later finds them in seeding order.
        synchronized (tasks) {
            tasks.tasks.clear();
            for (Map<String, Object> t : onPlug) tasks.handle(102, t);
        }
        String remote = main.getString(R.string.remote);
        // Waits up to 20 s until the main list shows the remote status string for Plug, then opens
        // its remote and the screen behind button.
        assertTrue(host.waitUntil(() -> remote.equals(DeviceSteps.status(main, "Plug")), 20000));
        DeviceSteps.row(main, "Plug").performClick();
        host.waitFor(DeviceRemoteActivity.class, 5000).findViewById(button).performClick();
        return host.waitFor(screen, 5000);
    }

    /** Waits until the list screen holds n rows and its spinner has stopped. */
    void waitForRows(Activity screen, int listId, int n) {
        ListView list = screen.findViewById(listId);
        // getCount counts the adapter's rows, and a child count above zero requires them laid out,
        // except for an empty list. The parent SwipeRefreshLayout must also have stopped
        // refreshing. The final step lets pending posts run.
        assertTrue(host.waitUntil(() -> list.getCount() == n && (n == 0 || list.getChildCount() > 0)
                && !((SwipeRefreshLayout) list.getParent()).isRefreshing(), 15000));
        host.step();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String show(Map<String, Object> t, String... keys) {
        StringBuilder b = new StringBuilder();
        // Builds space-separated key-value pairs; for example, keys mode and countSec on a new
        // countdown give "mode 2 countSec 60". A missing key prints null.
        for (String k : keys) b.append(b.length() == 0 ? "" : " ").append(k).append(' ').append(t.get(k));
        return b.toString();
    }

    /** The sn the plug gave its i-th task. */
    int sn(int i) {
        // Indexes the plug's list directly, so i counts in seeding order only while nothing before
        // it has been removed.
        return ((Number) tasks.tasks.get(i).get("sn")).intValue();
    }

    Map<String, Object> onPlug(int sn) {
        synchronized (tasks) {
            // Returns a copy taken under the lock, so later changes on the plug don't alter it;
            // null once the task is gone.
            for (Map<String, Object> t : tasks.tasks) if (((Number) t.get("sn")).intValue() == sn) return new LinkedHashMap<>(t);
        }
        return null;
    }

    /** Taps the row's toggle and waits until the plug holds enable for task sn and the list is back. */
    void toggle(Activity screen, int listId, int row, int sn, int enable) {
        ListView list = screen.findViewById(listId);
        list.getChildAt(row).findViewById(R.id.toggle_btn).performClick();
        // Both the plug's enable value and the closed progress dialog are required. Then the list
        // is awaited at its current count, and the toggle's checked state must match enable.
        assertTrue(host.waitUntil(() -> ((Number) onPlug(sn).get("enable")).intValue() == enable
                && !ShadowDialog.getLatestDialog().isShowing(), 10000));
        waitForRows(screen, listId, list.getCount());
        assertEquals(enable == 1, ((ToggleButton) list.getChildAt(row).findViewById(R.id.toggle_btn)).isChecked());
    }

    /** Long-presses the row and confirms the delete; waits until the list shows n rows. */
    void delete(Activity screen, int listId, int row, int n) {
        ListView list = screen.findViewById(listId);
        list.getChildAt(row).performLongClick();
        // The step lets the confirmation dialog show before its OK button is pressed.
        host.step();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForRows(screen, listId, n);
    }

    /** Drags the wheel up by the given number of rows, as a finger does. */
    static void turn(View wheel, int rows) {
        // A row is taken as a seventh of the wheel's height, never less than 1 px, so a wheel with
        // no height still moves.
        int rowHeight = Math.max(1, wheel.getHeight() / 7);
        long t = SystemClock.uptimeMillis();
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < rows; i++) {
            y -= rowHeight;
            // Each move lifts the finger one row from the middle; for example, a height of 700 and
            // rows 2 give y 350, 250, 150, then the finger lifts.
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /** The countdown's end (its cntTime) in GMT, as hour, minute and week bit (Monday 0x01 .. Sunday 0x40). */
    static int[] gmtEnd(Map<String, Object> t) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(((Number) t.get("cntTime")).longValue() * 1000);
        // cntTime is in seconds. DAY_OF_WEEK runs from Sunday 1 to Saturday 7, and (d + 5) % 7
        // maps Monday 2 to 0 (0x01), Saturday 7 to 5 (0x20) and Sunday 1 to 6 (0x40).
        return new int[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7)};
    }

    static void assertGmtEnd(Map<String, Object> t) {
        // A countdown's stored hour, minute and week must all equal its end moment in GMT.
        int[] end = gmtEnd(t);
        assertEquals(end[0], ((Number) t.get("hour")).intValue());
        assertEquals(end[1], ((Number) t.get("minute")).intValue());
        assertEquals(end[2], ((Number) t.get("week")).intValue());
    }

    @Test
    public void countdownListShowsThePlugsCountdownsAndDisablesEnablesAndDeletesOne() {
        List<Map<String, Object>> onPlug = new ArrayList<>();
        // Five weekday schedules come first, so the plug's sixth task (index 5) is the 90 s
        // countdown, which lists above the 5 s one.
        for (int i = 0; i < 5; i++) onPlug.add(task(1, 1, 0x1F, 7, i, 0));
        onPlug.add(task(2, 0, 0x01, 9, 0, 90)); // on page 1
        onPlug.add(task(2, 0, 0x01, 9, 0, 5));
        TimerActivity1 timers = open(R.id.timer, TimerActivity1.class, onPlug);
        int sn = sn(5);
        waitForRows(timers, R.id.timer_listview, 2);
        ListView list = timers.findViewById(R.id.timer_listview);
        // The countSec values 90 and 5 are shown as 1:30 and 0:05.
        assertEquals("1:30", text(list.getChildAt(0), R.id.time));
        assertEquals("0:05", text(list.getChildAt(1), R.id.time));
        assertEquals(timers.getString(R.string.on), text(list.getChildAt(0), R.id.type_tv));
        assertTrue(!((ToggleButton) list.getChildAt(0).findViewById(R.id.toggle_btn)).isChecked());

        toggle(timers, R.id.timer_listview, 0, sn, 1);
        // Enabling keeps the 90 s and stores the GMT end as hour, minute and week.
        assertEquals(90, ((Number) onPlug(sn).get("countSec")).intValue());
        assertGmtEnd(onPlug(sn));
        assertTrue(ShadowToast.showedToast(timers.getString(R.string.change_task_success)));
        toggle(timers, R.id.timer_listview, 0, sn, 0);

        // Deleting leaves 6 of the 7 seeded tasks, and the 5 s countdown moves to the top.
        delete(timers, R.id.timer_listview, 0, 1);
        assertEquals(null, onPlug(sn));
        assertEquals(6, tasks.count());
        assertEquals("0:05", text(list.getChildAt(0), R.id.time));
    }

    @Test
    public void createCountdownOfOneHourIsStoredOnThePlugAndListed() {
        TimerActivity1 timers = open(R.id.timer, TimerActivity1.class, new ArrayList<>());
        waitForRows(timers, R.id.timer_listview, 0);
        timers.findViewById(R.id.right).performClick();
        CreateTimerActivityNew create = host.waitFor(CreateTimerActivityNew.class, 5000);
        // One row on the hour wheel stores countSec 60, which lists as 1:00.
        turn(create.findViewById(R.id.hour_wheelview), 1);
        create.findViewById(R.id.save_btn).performClick();
        assertTrue(host.waitUntil(() -> host.top() == timers, 10000));
        waitForRows(timers, R.id.timer_listview, 1);
        assertTrue(ShadowToast.showedToast(timers.getString(R.string.save_success1)));
        Map<String, Object> t = tasks.tasks.get(0);
        assertEquals("mode 2 countSec 60 switch 1 enable 1", show(t, "mode", "countSec", "switch", "enable"));
        assertGmtEnd(t);
        View row = ((ListView) timers.findViewById(R.id.timer_listview)).getChildAt(0);
        assertEquals("1:00", text(row, R.id.time));
        // The remaining-time label may already have ticked once, so either 1:00 or 0:59 passes.
        assertTrue(text(row, R.id.daojishi), text(row, R.id.daojishi).matches("1:00|0:59"));
        assertTrue(((ToggleButton) row.findViewById(R.id.toggle_btn)).isChecked());
    }

    static boolean chipSet(View row, int id) {
        // A day chip counts as set when its text is drawn white.
        return ((TextView) row.findViewById(id)).getCurrentTextColor() == Color.WHITE;
    }

    /**
     * The chip ids are in order from Sunday to Saturday, the order chips() reports them in.
     */
    static final int[] CHIPS = {R.id.repeat1, R.id.repeat2, R.id.repeat3, R.id.repeat4, R.id.repeat5, R.id.repeat6, R.id.repeat7};

    /** Which of the row's day chips (Sun..Sat) are set, as "0111110". */
    static String chips(View row) {
        StringBuilder b = new StringBuilder();
        for (int id : CHIPS) b.append(chipSet(row, id) ? '1' : '0');
        return b.toString();
    }

    @Test
    public void scheduleListShowsThePlugsSchedulesAndDisablesEnablesAndDeletesOne() {
        List<Map<String, Object>> onPlug = new ArrayList<>();
        // Four countdowns come first, so sn(4) is the weekday schedule. Its week 0x1F is 31, the
        // bits Monday 0x01 to Friday 0x10, shown as chips "0111110".
        for (int i = 0; i < 4; i++) onPlug.add(task(2, 0, 0x01, 9, 0, 10 + i));
        onPlug.add(task(1, 1, 0x1F, 7, 30, 0)); // weekdays
        onPlug.add(task(0, 0, 0x04, 21, 5, 0)); // once, on page 1
        ScheduleActivity1 schedules = open(R.id.schedule, ScheduleActivity1.class, onPlug);
        int sn = sn(4);
        waitForRows(schedules, R.id.schedule_listview, 2);
        ListView list = schedules.findViewById(R.id.schedule_listview);
        View weekdays = list.getChildAt(0), once = list.getChildAt(1);
        assertEquals("7:30", text(weekdays, R.id.time));
        assertEquals("0111110", chips(weekdays));
        assertEquals(View.GONE, weekdays.findViewById(R.id.only).getVisibility());
        assertTrue(((ToggleButton) weekdays.findViewById(R.id.toggle_btn)).isChecked());
        assertEquals("21:05", text(once, R.id.time));
        // A one-off schedule shows the only label and hides the repeat chips.
        assertEquals(View.VISIBLE, once.findViewById(R.id.only).getVisibility());
        assertEquals(View.GONE, once.findViewById(R.id.repeat_layout).getVisibility());
        assertTrue(!((ToggleButton) once.findViewById(R.id.toggle_btn)).isChecked());

        toggle(schedules, R.id.schedule_listview, 0, sn, 0);
        // Disabling leaves the week, hour and minute of the task as they were.
        assertEquals("week 31 hour 7 minute 30", show(onPlug(sn), "week", "hour", "minute"));
        toggle(schedules, R.id.schedule_listview, 0, sn, 1);

        // Deleting leaves 5 of the 6 seeded tasks, and the one-off schedule moves to the top.
        delete(schedules, R.id.schedule_listview, 0, 1);
        assertEquals(null, onPlug(sn));
        assertEquals(5, tasks.count());
        assertEquals("21:05", text(list.getChildAt(0), R.id.time));
    }

    /** On the schedule list: add, pick the time on the wheels, tap the day chips (1 = Sunday .. 7 = Saturday), save; back on the list. */
    void createSchedule(ScheduleActivity1 schedules, int hour, int minute, boolean on, int... days) {
        schedules.findViewById(R.id.right).performClick();
        CreateEventActivity create = host.waitFor(CreateEventActivity.class, 5000);
        turn(create.findViewById(R.id.hour_wheelview), hour);
        turn(create.findViewById(R.id.minute_wheelview), minute);
        // type_btn is tapped only for an off schedule; without the tap a schedule is saved as on.
        if (!on) create.findViewById(R.id.type_btn).performClick();
        int[] layouts = {R.id.repeat_layout1, R.id.repeat_layout2, R.id.repeat_layout3, R.id.repeat_layout4,
                R.id.repeat_layout5, R.id.repeat_layout6, R.id.repeat_layout7};
        for (int d : days) create.findViewById(layouts[d - 1]).performClick();
        // The count is taken before saving, and the list is then awaited at one row more, which
        // matches only while every task on the plug is a schedule.
        int before = tasks.count();
        create.findViewById(R.id.save_btn).performClick();
        assertTrue(host.waitUntil(() -> host.top() == schedules, 10000));
        waitForRows(schedules, R.id.schedule_listview, before + 1);
    }

    @Test
    public void createWeekdayScheduleIsStoredOnThePlugAndListed() {
        ScheduleActivity1 schedules = open(R.id.schedule, ScheduleActivity1.class, new ArrayList<>());
        waitForRows(schedules, R.id.schedule_listview, 0);
        // 8:15, off, with days 2 to 6 (Monday to Friday) must store mode 1, week 31, switch 0.
        createSchedule(schedules, 8, 15, false, 2, 3, 4, 5, 6);
        assertTrue(ShadowToast.showedToast(schedules.getString(R.string.save_success1)));
        Map<String, Object> t = tasks.tasks.get(0);
        assertEquals("mode 1 enable 1 week 31 hour 8 minute 15 switch 0", show(t, "mode", "enable", "week", "hour", "minute", "switch"));
        View row = ((ListView) schedules.findViewById(R.id.schedule_listview)).getChildAt(0);
        assertEquals("8:15", text(row, R.id.time));
        assertEquals("0111110", chips(row));
        assertEquals(schedules.getString(R.string.off), text(row, R.id.type_tv));
        assertTrue(((ToggleButton) row.findViewById(R.id.toggle_btn)).isChecked());
    }

    /** Monday 0x01 .. Sunday 0x40 for the day a calendar is on. */
    static int bit(Calendar c) {
        // Uses the same mapping as gmtEnd: Monday 0x01 up to Sunday 0x40.
        return 1 << ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7);
    }

    @Test
    public void weekDaysAndTimesGoToThePlugInGmtAndAreShownInLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-8")); // UTC+8: 02:00 local is 18:00 GMT the day before
        ScheduleActivity1 schedules = open(R.id.schedule, ScheduleActivity1.class, new ArrayList<>());
        waitForRows(schedules, R.id.schedule_listview, 0);
        ListView list = schedules.findViewById(R.id.schedule_listview);
        // Monday 2:00 at UTC+8 is Sunday 18:00 GMT, so the week is 64 (0x40); the list shows it
        // back as Monday 2:00.
        createSchedule(schedules, 2, 0, true, 2);
        assertEquals("mode 1 week 64 hour 18 minute 0", show(tasks.tasks.get(0), "mode", "week", "hour", "minute"));
        assertEquals("2:00", text(list.getChildAt(0), R.id.time));
        assertEquals("0100000", chips(list.getChildAt(0)));
        // With no days ticked the task is a one-off (mode 0) whose GMT day is the local previous
        // date, since 2:00 local is 18:00 GMT of the day before.
        createSchedule(schedules, 2, 0, true);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("mode 0 week " + bit(yesterday) + " hour 18", show(tasks.tasks.get(1), "mode", "week", "hour"));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.only).getVisibility());

        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+5")); // UTC-5: Sunday and Monday 20:00 are Monday and Tuesday 01:00 GMT
        createSchedule(schedules, 20, 0, true, 1, 2);
        // The Monday and Tuesday bits 0x01 and 0x02 give week 3, and the row converts back to
        // Sunday and Monday 20:00.
        assertEquals("mode 1 week 3 hour 1", show(tasks.tasks.get(2), "mode", "week", "hour"));
        assertEquals("20:00", text(list.getChildAt(2), R.id.time));
        assertEquals("1100000", chips(list.getChildAt(2)));

        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore")); // UTC+8 now, UTC+7:30 on 1 January 1970
        // Monday 8:00 must convert with the zone's current +8 offset to Monday 00:00 GMT (week 1);
        // the +7:30 offset would give 0:30.
        createSchedule(schedules, 8, 0, true, 2);
        assertEquals("week 1 hour 0 minute 0", show(tasks.tasks.get(3), "week", "hour", "minute"));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // UTC+5:30: Monday 5:00 is Sunday 23:30 GMT
        // The half-hour offset must carry into both the minute and the day.
        createSchedule(schedules, 5, 0, true, 2);
        assertEquals("week 64 hour 23 minute 30", show(tasks.tasks.get(4), "week", "hour", "minute"));

        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14")); // UTC+14: the local date is ahead of GMT from 10:00 GMT on
        schedules.onBackPressed();
        host.waitFor(DeviceRemoteActivity.class, 5000).findViewById(R.id.timer).performClick();
        TimerActivity1 timers = host.waitFor(TimerActivity1.class, 5000);
        waitForRows(timers, R.id.timer_listview, 0);
        timers.findViewById(R.id.right).performClick();
        turn(host.waitFor(CreateTimerActivityNew.class, 5000).findViewById(R.id.hour_wheelview), 1);
        host.top().findViewById(R.id.save_btn).performClick();
        assertTrue(host.waitUntil(() -> host.top() == timers, 10000));
        waitForRows(timers, R.id.timer_listview, 1);
        // Even at UTC+14 the countdown's stored hour, minute and week must match its GMT end.
        assertGmtEnd(tasks.tasks.get(5));
        View row = ((ListView) timers.findViewById(R.id.timer_listview)).getChildAt(0);
        assertTrue(text(row, R.id.daojishi), text(row, R.id.daojishi).matches("1:00|0:59"));
        assertTrue(((ToggleButton) row.findViewById(R.id.toggle_btn)).isChecked());
    }

    @Test
    public void aListHoldsAtMostTenTasksAndThePlugTwenty() {
        List<Map<String, Object>> onPlug = new ArrayList<>();
        // Ten countdowns and ten schedules fill both lists and the plug, whose maximum
        // PlugTasks.MAX the last assertion shows to be this 20.
        for (int i = 0; i < 10; i++) onPlug.add(task(2, 0, 0x01, 9, 0, 10 + i));
        for (int i = 0; i < 10; i++) onPlug.add(task(1, 1, 0x1F, 7, i, 0));
        ScheduleActivity1 schedules = open(R.id.schedule, ScheduleActivity1.class, onPlug);
        waitForRows(schedules, R.id.schedule_listview, 10);
        schedules.findViewById(R.id.right).performClick();
        host.step();
        // A full list refuses to open the create screen and only shows its limit toast.
        assertEquals(schedules.getString(R.string.schedule_count_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(schedules, host.top());

        schedules.onBackPressed();
        host.waitFor(DeviceRemoteActivity.class, 5000).findViewById(R.id.timer).performClick();
        TimerActivity1 timers = host.waitFor(TimerActivity1.class, 5000);
        waitForRows(timers, R.id.timer_listview, 10);
        timers.findViewById(R.id.right).performClick();
        host.step();
        assertEquals(timers.getString(R.string.task_count_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(timers, host.top());

        delete(timers, R.id.timer_listview, 0, 9);
        // After the delete the countdown list has room for one more task, but this added task
        // brings the plug back to 20.
        tasks.handle(102, task(1, 1, 0x40, 6, 0, 0)); // meanwhile another phone fills the plug
        timers.findViewById(R.id.right).performClick();
        CreateTimerActivityNew create = host.waitFor(CreateTimerActivityNew.class, 5000);
        // Saving with the wheels untouched is refused by a toast on the screen itself.
        create.findViewById(R.id.save_btn).performClick();
        host.step();
        assertEquals(create.getString(R.string.countdown_time_can_not_be_set_to), ShadowToast.getTextOfLatestToast());
        // One hour row makes a valid countdown, yet the full plug makes the save fail, and the
        // create screen stays on top.
        turn(create.findViewById(R.id.hour_wheelview), 1);
        create.findViewById(R.id.save_btn).performClick();
        assertTrue(host.waitUntil(() -> create.getString(R.string.save_failed1).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(create, host.top());
        assertEquals(PlugTasks.MAX, tasks.count());
    }

    /** The first screen has read the first of the plug's four pages; another phone cuts the plug to five tasks, and the user goes to the other list. */
    <T extends Activity> T switchListsWhilePagesArrive(Activity first, int firstList, int entry, Class<T> second, int secondList, int rows) {
        ListView list = first.findViewById(firstList);
        // Only the first page needs to have reached the adapter; the rest are still on their way
        // when the plug is cut and the user leaves.
        assertTrue(host.waitUntil(() -> list.getAdapter().getCount() > 0, 15000));
        synchronized (tasks) {
            // Clearing subList(5, size) drops every task after the fifth from the plug's own list.
            tasks.tasks.subList(5, tasks.tasks.size()).clear();
        }
        first.onBackPressed();
        host.waitFor(DeviceRemoteActivity.class, 5000).findViewById(entry).performClick();
        T screen = host.waitFor(second, 5000);
        waitForRows(screen, secondList, rows);
        return screen;
    }

    @Test
    public void pagesOfTheOtherListsLoadThatArriveLateAreLeftOut() {
        List<Map<String, Object>> onPlug = new ArrayList<>();
        // Tasks 0 to 2 are schedules and 3 to 19 countdowns with countSec 13 to 29. Cut to five,
        // the plug keeps 3 schedules and 2 countdowns, so the countdown list starts at 0:13.
        for (int i = 0; i < 20; i++) onPlug.add(i < 3 ? task(1, 1, 0x1F, 7, i, 0) : task(2, 0, 0x01, 9, 0, 10 + i));
        ScheduleActivity1 schedules = open(R.id.schedule, ScheduleActivity1.class, onPlug);
        TimerActivity1 timers = switchListsWhilePagesArrive(schedules, R.id.schedule_listview, R.id.timer, TimerActivity1.class, R.id.timer_listview, 2);
        assertEquals("0:13", text(((ListView) timers.findViewById(R.id.timer_listview)).getChildAt(0), R.id.time));

        // All twenty tasks are seeded again for the opposite direction, from the countdown list to
        // the schedule list.
        synchronized (tasks) {
            tasks.tasks.clear();
            for (Map<String, Object> t : onPlug) tasks.handle(102, t);
        }
        timers.onBackPressed();
        host.waitFor(DeviceRemoteActivity.class, 5000).findViewById(R.id.timer).performClick();
        timers = host.waitFor(TimerActivity1.class, 5000);
        switchListsWhilePagesArrive(timers, R.id.timer_listview, R.id.schedule, ScheduleActivity1.class, R.id.schedule_listview, 3);
    }

    @Test
    public void aToggleTheDeviceNeverAnswersEndsInTheTimeout() {
        List<Map<String, Object>> onPlug = new ArrayList<>();
        onPlug.add(task(2, 0, 0x01, 9, 0, 90));
        TimerActivity1 timers = open(R.id.timer, TimerActivity1.class, onPlug);
        waitForRows(timers, R.id.timer_listview, 1);
        // With the plug disconnected, the toggle's command gets no answer.
        StubServer.start().plug.disconnect();
        ToggleButton toggle = ((ListView) timers.findViewById(R.id.timer_listview)).getChildAt(0).findViewById(R.id.toggle_btn);
        toggle.performClick();
        host.waitUntil(() -> false, 15100); // the timeout is 15 s of wall-clock time
        // After the wall-clock wait, the main looper's clock is moved 16 s on so the work it has
        // delayed runs too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        host.step();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast(timers.getString(R.string.receive_timeout)));
        // The failed toggle must fall back to unchecked.
        assertTrue(!toggle.isChecked());
    }

    /** The user's other phone adds a countdown while this one shows the create screen; the plug answers both phones. */
    void taskAddedFromAnotherPhone(Activity create) {
        StandInDevice plug = StubServer.start().plug;
        int before = tasks.count();
        // Builds a countdown add command with ConvertUtil and delivers it to the plug as if it
        // came on its d/ topic from another phone.
        String add = ConvertUtil.getInstance().transTimerCmd(plug.id, 1, System.currentTimeMillis() / 1000, 2, 1, 9, 0, 1, 60);
        plug.messageArrived("d/" + plug.id, new MqttMessage(add.getBytes()));
        assertTrue(host.waitUntil(() -> tasks.count() == before + 1, 5000));
        // A second of quiet gives any reaction of the app time to happen before the check that the
        // create screen is still on top.
        host.waitUntil(() -> false, 1000);
        assertEquals(create, host.top());
    }

    @Test
    public void aTaskAddedFromAnotherPhoneLeavesTheCreateScreensAsTheyAre() {
        TimerActivity1 timers = open(R.id.timer, TimerActivity1.class, new ArrayList<>());
        waitForRows(timers, R.id.timer_listview, 0);
        timers.findViewById(R.id.right).performClick();
        taskAddedFromAnotherPhone(host.waitFor(CreateTimerActivityNew.class, 5000));
        host.top().findViewById(R.id.cancel_btn).performClick();
        assertTrue(host.waitUntil(() -> host.top() == timers, 5000));
        timers.onBackPressed();
        host.waitFor(DeviceRemoteActivity.class, 5000).findViewById(R.id.schedule).performClick();
        ScheduleActivity1 schedules = host.waitFor(ScheduleActivity1.class, 5000);
        waitForRows(schedules, R.id.schedule_listview, 0);
        schedules.findViewById(R.id.right).performClick();
        CreateEventActivity create = host.waitFor(CreateEventActivity.class, 5000);
        taskAddedFromAnotherPhone(create);
        create.findViewById(R.id.save_btn).performClick();
        assertTrue(host.waitUntil(() -> host.top() == schedules, 10000));
        waitForRows(schedules, R.id.schedule_listview, 1);
        // The two tasks from the other phone plus the saved schedule make 3.
        assertEquals(3, tasks.count());
    }
}
