/*
 * Drives the messaging screens end to end under Robolectric against a local BackendServer that is
 * started once for the class, stopped after it, and reset before every test. Each test signs in,
 * opens the conversations list by its link and presses actions on the activity. Loading is
 * asynchronous, so every check after an action goes through waitFor with a condition that re-reads
 * the live views until it holds. The helpers read subjects, message bodies and cell text straight
 * off the view tree, and type fills the form's text rows by index. The second test also reads back
 * what the server stored through AppScreens.getArray.
 */
package com.jallafen.android.common.fragments.conversations;

import static com.jallafen.android.common.fragments.AppScreens.content;
import static com.jallafen.android.common.fragments.AppScreens.findAll;
import static com.jallafen.android.common.fragments.AppScreens.idle;
import static com.jallafen.android.common.fragments.AppScreens.open;
import static com.jallafen.android.common.fragments.AppScreens.pressAction;
import static com.jallafen.android.common.fragments.AppScreens.signIn;
import static com.jallafen.android.common.fragments.AppScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.fragments.AppScreens;
import com.jallafen.android.common.fragments.SelectFragment;
import com.jallafen.android.common.views.AskSelectView;
import com.jallafen.android.common.views.AskTextView;
import com.jallafen.android.common.views.SelectOptionView;
import com.jallafen.android.common.views.conversations.ConversationMessageCellView;
import com.jallafen.android.common.views.conversations.ConversationsConversationCellView;
import com.jallafen.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Messages from the app's start, signed in as the stand-in's trainer: a new message to a client
 * chosen among the clients and open groups, its thread and a reply, and deleting it from the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MessagesTest {

    /**
     * Shared by every test in the class and started only once, which is why resetServer must clear
     * it before each test.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void resetServer() throws Exception {
        // Removes whatever a previous test created, such as a sent conversation, so the counts
        // checked later (two conversations, then one) hold whatever order the tests run in.
        server.reset();
    }

    @Test
    public void aNewMessageIsSentAnsweredAndDeleted() throws Exception {
        final MainActivity main = signIn("trainer@example.com", "trainer123");
        // The list fills asynchronously; waiting for exactly the seeded subject means that a later
        // count of two is the seeded conversation plus the new one.
        final ConversationsFragment list = (ConversationsFragment) open(main, "${web}/conversations", "Messages", false);
        waitFor("the conversations", () -> subjects(list).equals(Arrays.asList("Welcome aboard")));

        // Sending needs a recipient, a subject and a body, in that order.
        pressAction(main, R.id.ask);
        // Read right after the press: the form is already the content even though its recipients
        // are still arriving from the server.
        final AskFragment ask = (AskFragment) content(main);
        // The picker shows nothing chosen once two recipients or more have arrived.
        waitFor("the recipients", () -> recipients(ask) == 4 && findAll(ask.getView(), AskSelectView.class).size() == 1
                && findAll(ask.getView(), AskSelectView.class).get(0).getLabel() == null);
        // With no recipient chosen, submit only raises a toast and the form stays, so the same
        // AskFragment instance is used for the rest of the test.
        pressAction(main, R.id.submit);
        assertEquals(main.getString(R.string.alert_no_recipient), ShadowToast.getTextOfLatestToast());

        // A trainer writes to the clients and to the groups that are not premium.
        findAll(ask.getView(), AskSelectView.class).get(0).findViewById(R.id.itemButtonView).performClick();
        // The click is handled on the main looper; idling lets the select screen replace the form
        // before content is read.
        idle();
        final SelectFragment select = (SelectFragment) content(main);
        // The options load asynchronously, so the wait needs the full count of four before the
        // labels are collected in on-screen order.
        waitFor("the options", () -> findAll(select.getView(), SelectOptionView.class).size() == 4);
        List<String> options = new ArrayList<>();
        for (SelectOptionView option : findAll(select.getView(), SelectOptionView.class)) {
            options.add(((TextView) option.findViewById(R.id.labelTextView)).getText().toString());
        }
        assertEquals(Arrays.asList("Sam Lifter", "Riley Runner", "Morning Lifters (All Members)", "Run Club (All Members)"), options);
        // Choosing an option returns to the same AskFragment; getView is checked first so the
        // findAll calls never run on a null view while the form is coming back.
        findAll(select.getView(), SelectOptionView.class).get(0).findViewById(R.id.itemButtonView).performClick();
        waitFor("the form again", () -> content(main) == ask && ask.getView() != null
                && findAll(ask.getView(), AskSelectView.class).size() == 1 && "Sam Lifter".equals(findAll(ask.getView(), AskSelectView.class).get(0).getLabel()));

        // Each submit stops at the first missing field, so filling the subject and then the body
        // walks the toasts in order: no subject, no body, then an actual send.
        pressAction(main, R.id.submit);
        assertEquals(main.getString(R.string.alert_no_subject), ShadowToast.getTextOfLatestToast());
        type(ask, 0, "Leg day");
        pressAction(main, R.id.submit);
        assertEquals(main.getString(R.string.alert_no_body), ShadowToast.getTextOfLatestToast());
        type(ask, 1, "Squats on Friday?");
        pressAction(main, R.id.submit);
        // A successful send closes the form, which leaves the conversations list as the content.
        waitFor("the form to close", () -> content(main) instanceof ConversationsFragment);

        // Opened again, the list holds the new conversation first, still waiting for an answer.
        final ConversationsFragment again = (ConversationsFragment) open(main, "${web}/conversations", "Messages", false);
        // A new list fragment is opened so the conversations are fetched again and include the one
        // just sent.
        waitFor("the new conversation", () -> subjects(again).size() == 2);
        ConversationsConversationCellView newest = cells(again).get(0);
        assertEquals("Leg day", newest.getConversation().getSubject());
        // A conversation with no reply shows the waiting text in its subject view, which is why
        // the real subject is read from the model on the line above.
        assertEquals(main.getString(R.string.conversation_waiting_for_response), text(newest, R.id.subjectTextView));

        // Its thread shows the message; an empty reply is refused, a reply is added to it.
        newest.findViewById(R.id.itemButtonView).performClick();
        idle();
        final ConversationFragment thread = (ConversationFragment) content(main);
        waitFor("the thread", () -> bodies(thread).equals(Arrays.asList("Squats on Friday?")));
        // Sending while the comment box is still empty only shows a toast; the wait after the real
        // reply proves nothing extra was added.
        thread.getView().findViewById(R.id.commentButtonView).performClick();
        assertEquals(main.getString(R.string.alert_no_comment), ShadowToast.getTextOfLatestToast());
        ((EditText) thread.getView().findViewById(R.id.commentTextView)).setText("Bring shoes.");
        thread.getView().findViewById(R.id.commentButtonView).performClick();
        waitFor("the reply", () -> bodies(thread).equals(Arrays.asList("Squats on Friday?", "Bring shoes.")));

        // Deleted from the list, it is gone from it and from the trainer's conversations.
        main.getSupportFragmentManager().popBackStackImmediate();
        // Popping the thread brings the earlier list fragment back; until its view exists cells
        // returns an empty list, so the wait just polls again.
        idle();
        waitFor("the list", () -> cells(again).size() == 2);
        // The first cell is the newest conversation, so its delete control removes the one created
        // in this test.
        cells(again).get(0).findViewById(R.id.deleteView).performClick();
        waitFor("the deletion", () -> subjects(again).equals(Arrays.asList("Welcome aboard")));
        // The server is checked too: getArray reads the trainer's conversations from the backend,
        // and a count of one shows that the deletion reached it.
        assertEquals(1, AppScreens.getArray("/conversations").size());
    }

    @Test
    public void aUserWithOnlyTheDefaultTrainerWritesToHimWithoutAPicker() throws Exception {
        // This account has only a default trainer to write to, so the form is built with no
        // recipient picker and needs no choice before sending.
        final MainActivity main = signIn("user@example.com", "password1");
        open(main, "${web}/conversations", "Messages", false);
        pressAction(main, R.id.ask);
        final AskFragment ask = (AskFragment) content(main);
        // Submit before the form is built asks for a subject.
        pressAction(main, R.id.submit);
        assertEquals(main.getString(R.string.alert_no_subject), ShadowToast.getTextOfLatestToast());
        // Once built, the form holds exactly the two text rows, subject and body.
        waitFor("the form", () -> findAll(ask.getView(), AskTextView.class).size() == 2);
        assertTrue(findAll(ask.getView(), AskSelectView.class).isEmpty());

        type(ask, 0, "Rest days");
        type(ask, 1, "How many per week?");
        pressAction(main, R.id.submit);
        waitFor("the form to close", () -> content(main) instanceof ConversationsFragment);
        // The first element of the server's conversation list is the one just sent.
        JSONObject sent = AppScreens.getArray("/conversations").getJSONObject(0);
        assertEquals("Rest days", sent.getString("subject"));
        // Participant ids as the server stored them; the order asserted is the order the backend
        // returns.
        assertEquals(Arrays.asList(2L, 1L), sent.getJSONArray("participants").toJavaList(Long.class));
    }

    /** The options the form's data source has gathered from the three requests so far. */
    private static int recipients(AskFragment ask) throws Exception {
        // The adapter's getRecipients is not part of the ListView adapter type, so it is found by
        // name at run time; renaming it breaks this helper only when a test runs.
        Object source = ((ListView) ask.getView().findViewById(R.id.listView)).getAdapter();
        Method getRecipients = source.getClass().getMethod("getRecipients");
        getRecipients.setAccessible(true);
        return ((List<?>) getRecipients.invoke(source)).size();
    }

    private static List<ConversationsConversationCellView> cells(ConversationsFragment list) {
        // Returns an empty list while the fragment has no view, so waitFor conditions can poll
        // across screen changes without throwing.
        return list.getView() == null ? new ArrayList<>() : findAll(list.getView(), ConversationsConversationCellView.class);
    }

    private static List<String> subjects(ConversationsFragment list) {
        // Subjects come from each cell's conversation model rather than from its text, so a
        // conversation that shows the waiting text still reports its real subject.
        List<String> subjects = new ArrayList<>();
        for (ConversationsConversationCellView cell : cells(list)) {
            subjects.add(cell.getConversation().getSubject());
        }
        return subjects;
    }

    private static List<String> bodies(ConversationFragment thread) {
        List<String> bodies = new ArrayList<>();
        // Message cells in view-tree order, which the tests compare as the thread's order with the
        // first message at the front.
        for (ConversationMessageCellView cell : findAll(thread.getView(), ConversationMessageCellView.class)) {
            bodies.add(text(cell, R.id.bodyTextView));
        }
        return bodies;
    }

    private static String text(View cell, int id) {
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    /** Types into the form's text row (0 subject, 1 body), as the keyboard does. */
    private static void type(AskFragment ask, int row, String text) {
        // The row index selects among the form's AskTextView rows in view order, so an index
        // beyond the rows built so far throws; idling afterward lets text listeners run before the
        // next submit reads the form.
        AskTextView field = findAll(ask.getView(), AskTextView.class).get(row);
        ((EditText) field.findViewById(R.id.textInputView)).setText(text);
        idle();
    }
}
