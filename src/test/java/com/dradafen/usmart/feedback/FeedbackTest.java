/*
 * Exercises the feedback flow reached from the Settings tab: submitting questions through the
 * form, the My questions list, the unread badge and a question's detail screen. Helpers navigate
 * the UI (openFeedback, ask, settingsTab), read what it shows (row, text, badge), and read or
 * change server state (myQuestions, answer) through the stub server's shared store. Most checks
 * wait on the host rather than stepping once, because server replies and pushes arrive
 * asynchronously. The main field is set by each test's sign-in and is read by the helpers that
 * touch the main screen or the signed-in user's id.
 */
package com.dradafen.usmart.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradafen.usmart.R;
import com.dradafen.usmart.TestHost;
import com.dradafen.usmart.activity.FeedbackActivity1;
import com.dradafen.usmart.activity.MyQuestActivity;
import com.dradafen.usmart.activity.MyQuestActivity1;
import com.dradafen.usmart.activity.NewMainActivity;
import com.dradafen.usmart.stub.QuestionRoutes;
import com.dradafen.usmart.stub.Store;
import com.dradafen.usmart.stub.StubServer;
import com.dradafen.usmart.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Settings → Feedback: asking a question, the list of my questions with the unread badge, a question's answer. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final TestHost host = new TestHost();
    /**
     * Assigned by each test's sign-in; openFeedback, settingsTab, badge and myQuestions read it,
     * so it must be set before any of them is called.
     */
    private NewMainActivity main;

    @Test
    public void asksAQuestionAndAnEmptyOneIsRefused() {
        main = host.signIn();
        FeedbackActivity1 form = openFeedback();
        // With the text field still empty, the first refusal toast is there after a single step.
        form.findViewById(R.id.ok_btn).performClick();
        host.step();
        assertEquals("Please enter your question", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.feedback_ed)).setText("   ");
        form.findViewById(R.id.ok_btn).performClick();
        assertTrue(host.waitUntil(() -> "Could not submit. the question is empty".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // After both refusals the form stays on top and nothing has reached the store.
        assertSame(form, host.top());
        assertTrue(myQuestions().isEmpty());

        // Spinner position 1 is stored as the type "App error", as the checks below show.
        MyQuestActivity list = ask(1, "The plug does not switch");
        assertEquals("Submitted", ShadowToast.getTextOfLatestToast());
        // row() joins number, body, " | ", status, and adds " •" when the unread dot is visible.
        assertEquals("1. The plug does not switch | No reply yet", row(list, 0));
        Map<String, Object> q = myQuestions().get(0);
        assertEquals("App error", q.get("type"));
        assertEquals(3, q.get("os"));
        assertEquals(0, q.get("status"));
    }

    @Test
    public void listsMyQuestionsWithTheirStatesAndCountsUnreadAnswers() {
        main = host.signIn();
        ask(0, "Add a dimmer");
        host.top().onBackPressed();
        MyQuestActivity list = ask(2, "The app is slow");
        assertEquals("2. The app is slow | No reply yet", row(list, 1));

        answer(0, "Planned for the next model");          // pushed while the main screen is hidden: counted, not drawn
        // The counter is read straight from the activity field to prove the push arrived although
        // the badge is not drawn yet.
        assertTrue(host.waitUntil(() -> main.questionCount == 1, 5000));
        assertEquals("", badge());
        list.onBackPressed();                             // back on the main screen, its fetch draws the count
        assertTrue(host.waitUntil(() -> "1".equals(badge()), 5000));

        // R.id.right on the feedback form opens My questions again.
        openFeedback().findViewById(R.id.right).performClick();
        MyQuestActivity again = host.waitFor(MyQuestActivity.class, 5000);
        assertTrue(host.waitUntil(() -> ((ListView) again.findViewById(R.id.question_listview)).getChildCount() == 2, 5000));
        // The answered question now reads Replied and carries the unread dot; the other row is
        // unchanged.
        assertEquals("1. Add a dimmer | Replied •", row(again, 0));
        assertEquals("2. The app is slow | No reply yet", row(again, 1));
        again.onBackPressed();
        // Two Backs: one leaves the list, the next, on the activity step returns, leaves the form.
        host.step().onBackPressed();
        assertSame(main, host.waitFor(NewMainActivity.class, 5000));

        answer(1, "Fixed in the next version");           // pushed while the main screen shows: drawn at once
        assertTrue(host.waitUntil(() -> "2".equals(badge()), 5000));
        // The last broadcast is the one sent for the second answer, so its count is the total of 2
        // unread replies.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));   // the launcher icon's badge
    }

    @Test
    public void showsAQuestionWithItsAnswerAndOpeningItMarksItRead() {
        main = host.signIn();
        ask(1, "Timer runs late");
        host.top().onBackPressed();
        answer(0, "Set the time zone in Settings");
        assertTrue(host.waitUntil(() -> "1".equals(badge()), 5000));

        openFeedback().findViewById(R.id.right).performClick();
        MyQuestActivity list = host.waitFor(MyQuestActivity.class, 5000);
        assertTrue(host.waitUntil(() -> ((ListView) list.findViewById(R.id.question_listview)).getChildCount() == 1, 5000));
        ListView rows = list.findViewById(R.id.question_listview);
        // Clicking row 0 opens the question's detail screen.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        MyQuestActivity1 detail = host.waitFor(MyQuestActivity1.class, 5000);
        assertNotNull(detail);
        // q is the store's own map, not a copy, so its status read below reflects the change that
        // opening the detail causes.
        Map<String, Object> q = myQuestions().get(0);
        assertEquals("ID:" + q.get("qid"), text(detail, R.id.id_tv));
        assertEquals("Type:App error", text(detail, R.id.type));
        assertEquals("Timer runs late", text(detail, R.id.body));
        assertEquals("Set the time zone in Settings", text(detail, R.id.body1));
        // Both timestamps must have the shape of a four-digit year, month, day, hours and minutes.
        assertTrue(text(detail, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertTrue(text(detail, R.id.time1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        // Opening the detail marks the reply read: the toast confirms it and the store's status
        // goes from 0 to 1.
        assertTrue(host.waitUntil(() -> "Reply marked as read".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(1, q.get("status"));

        // Back from the detail, then from the list, then from the form returns to the main screen,
        // whose badge then clears.
        detail.onBackPressed();
        host.step().onBackPressed();
        host.step().onBackPressed();
        assertSame(main, host.waitFor(NewMainActivity.class, 5000));
        assertTrue(host.waitUntil(() -> "".equals(badge()), 5000));
    }

    @Test
    public void repliesTheAppCannotReadEndTheirWaits() throws Exception {
        main = host.signIn();
        FeedbackActivity1 form = openFeedback();
        ((EditText) form.findViewById(R.id.feedback_ed)).setText("Where is the manual");
        // answerNext sets this HTML page as the reply to the add-question path, so the first
        // submit cannot parse its reply.
        String portal = "<html>Sign in to the Wi-Fi</html>";
        TestHost.answerNext("/user/add/question.do", portal);
        form.findViewById(R.id.ok_btn).performClick();
        // The failure toast starts with the submit_failed text and names an exception.
        unreadable(R.string.submit_failed);
        // The second submit gets a normal reply and leads to My questions with one row.
        form.findViewById(R.id.ok_btn).performClick();
        MyQuestActivity list = host.waitFor(MyQuestActivity.class, 5000);
        assertTrue(host.waitUntil(() -> ((ListView) list.findViewById(R.id.question_listview)).getChildCount() == 1, 5000));
        TestHost.answerNext("/user/query/question.do", Map.of("resultCode", 1, "data", Map.of())); // a page without its list
        // Nothing is asserted after this pull; the test only requires that it returns.
        host.pullToRefresh(list.findViewById(R.id.device_layout));
        list.onBackPressed();

        // After the answer, the list is reopened and the detail fetch gets the HTML page, ending
        // in the load_failed toast.
        answer(0, "Page 4");
        openFeedback().findViewById(R.id.right).performClick();
        ListView rows = host.waitFor(MyQuestActivity.class, 5000).findViewById(R.id.question_listview);
        assertTrue(host.waitUntil(() -> rows.getChildCount() == 1, 5000));
        TestHost.answerNext("/user/handle/question.do", portal);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        unreadable(R.string.load_failed);
    }

    /**
     * Waits for a toast made of the given string resource followed by text containing "Exception".
     * \Q and \E quote the resource text so any regex characters in it match literally, and
     * String.valueOf turns a missing toast into "null", which fails the match instead of throwing.
     */
    private void unreadable(int prefix) {
        String p = RuntimeEnvironment.getApplication().getString(prefix);
        assertTrue(p, host.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).matches("\\Q" + p + "\\E.*Exception.*"), 5000));
    }

    /**
     * Selects the Settings tab and waits for its feedback row to exist before clicking it through
     * the main activity; returns the form that opens.
     */
    private FeedbackActivity1 openFeedback() {
        settingsTab().select();
        host.waitUntil(() -> main.findViewById(R.id.setting2) != null, 5000);
        main.findViewById(R.id.setting2).performClick();
        return host.waitFor(FeedbackActivity1.class, 5000);
    }

    /** Asks through the form (type = position in the type spinner); the app then shows My questions. */
    private MyQuestActivity ask(int type, String text) {
        FeedbackActivity1 form = openFeedback();
        ((Spinner) form.findViewById(R.id.type_spinner)).setSelection(type);
        ((EditText) form.findViewById(R.id.feedback_ed)).setText(text);
        form.findViewById(R.id.ok_btn).performClick();
        MyQuestActivity list = host.waitFor(MyQuestActivity.class, 5000);
        // The number of my questions in the store after the submit is the row count the list must
        // reach before it is returned.
        int asked = myQuestions().size();
        host.waitUntil(() -> ((ListView) list.findViewById(R.id.question_listview)).getChildCount() == asked, 5000);
        return list;
    }

    /** The stand-in server answers my n-th question, once the app listens for the push. */
    private void answer(int n, String reply) {
        // Fails at once if the host does not report the app online.
        assertTrue(host.online());
        // The id comes from myQuestions, so n indexes my questions in store order.
        QuestionRoutes.answer((String) myQuestions().get(n).get("qid"), reply);
    }

    /** The main screen's bottom bar (the Home page holds a TabLayout of the same id). */
    private TabLayout.Tab settingsTab() {
        // The bar is the last child of the view pager's parent; getTabAt(NewMainActivity.SETTING)
        // then picks its Settings tab.
        ViewGroup bar = (ViewGroup) main.viewPager.getParent();
        return ((TabLayout) bar.getChildAt(bar.getChildCount() - 1)).getTabAt(NewMainActivity.SETTING);
    }

    /** The unread count on the Settings tab, "" when hidden. */
    private String badge() {
        // The count lives in the tab's custom view.
        TextView count = settingsTab().getCustomView().findViewById(R.id.count_tv);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /**
     * Reads a drawn child of the list, so it only works for rows the ListView has laid out; the
     * tests wait on getChildCount first.
     */
    private static String row(MyQuestActivity list, int i) {
        View row = ((ListView) list.findViewById(R.id.question_listview)).getChildAt(i);
        return text(row, R.id.number) + " " + text(row, R.id.body) + " | " + text(row, R.id.status)
                + (row.findViewById(R.id.yuandian).getVisibility() == View.VISIBLE ? " •" : "");
    }

    /**
     * Accepts a View or an Activity; any other argument fails with a ClassCastException.
     */
    private static String text(Object in, int id) {
        View v = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private List<Map<String, Object>> myQuestions() {
        Store st = StubServer.start().store;
        // The user id the app saved in its preferences selects the questions; matching maps are
        // added as they are, not copied.
        String me = (String) SPUtils.get(main, "userId", "");
        List<Map<String, Object>> mine = new ArrayList<>();
        // Iteration holds the store's monitor, the same lock the tests take before changing store
        // lists.
        synchronized (st) {
            for (Map<String, Object> q : st.questions) if (q.get("userId").equals(me)) mine.add(q);
        }
        return mine;
    }
}
