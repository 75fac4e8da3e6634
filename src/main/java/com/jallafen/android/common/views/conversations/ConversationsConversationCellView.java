/*
 * Shows a whole conversation as a list cell that opens or deletes it. Taps on the item button and
 * the delete action call notifySelectionDelegate with an action, "conversation" and the
 * conversation id as a string. setData stores the conversation and trainer and refreshes the
 * image, date, subject and body. The subject and body change with the message count: up to one
 * message shows the waiting text with the subject as body, and more shows the subject with the
 * last message's body. The date comes from the last message, or from the conversation when there
 * are none.
 */
package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Conversation;
import com.jallafen.android.common.models.Message;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.views.ItemView;
import com.lorretor.android.powerinflater.view.PIMethod;
import com.lorretor.android.powerinflater.view.PIView;
import com.lorretor.android.powerinflater.view.PowerInflater;
import com.lorretor.android.widget.StateImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConversationsConversationCellView extends ItemView {
    private static final String TAG = "QuestionsQuestionCellView";

    @PIView private StateImageView mainImageView;
    @PIView private ImageView caretImageView;
    @PIView private TextView dateTextView;
    @PIView private TextView subjectTextView;
    @PIView private TextView bodyTextView;

    private Conversation conversation;
    private User trainer;

    public ConversationsConversationCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_conversations_conversation_cell);
    }

    @PIMethod
    private void setupBodyTextView(TextView textView) {
        // Long bodies are cut to three lines with a trailing ellipsis.
        textView.setMaxLines(3);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }

    @PIMethod
    private void setupCaretImageView(ImageView imageView) {
        // Tints the caret with the accessory color through a color filter rather than swapping the
        // drawable.
        imageView.setColorFilter(getResources().getColor(R.color.accessory_color));
    }

    @PIMethod
    private void setupItemButtonView(Button button) {
        // The listener reads the conversation field at click time, so it reports whichever
        // conversation setData stored last.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // String concatenation turns the id into text, so an id of 42 is sent as "42".
                notifySelectionDelegate("view", "conversation", "" + conversation.getConversationId());
            }
        });
    }

    public Conversation getConversation() {
        return conversation;
    }

    @PIMethod
    private void onClickDeleteView() {
        // Sends the same id format as the item button, with "delete" as the action.
        notifySelectionDelegate("delete", "conversation", "" + conversation.getConversationId());
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        this.conversation = (Conversation) data.get("conversation");
        this.trainer = (User) data.get("trainer");

        updateImageUI();
        updateDateUI();
        updateSubjectUI();
        updateBodyUI();
    }

    private void updateImageUI() {
        // With either value missing the method returns early, leaving the image view as it was.
        if (conversation == null || trainer == null) {
            return;
        }

        // The trainer's photo is the default; only a last message sent by the current user
        // replaces it.
        String imageURL = trainer.getImageUrl();
        List<Message> messages = conversation.getMessages();
        if (messages != null && messages.size() > 0) {
            // The last list element is taken as the latest message; equals compares the boxed ids
            // by value.
            Long senderId = messages.get(messages.size() - 1).getSenderId();
            User currentUser = User.currentUser();
            if (senderId.equals(currentUser.getUserId())) {
                imageURL = currentUser.getImageUrl();
            }
        }
        mainImageView.setImage(imageURL);

        int size = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(size, size).setError(R.drawable.profile_image_placeholder).load();
    }

    private void updateSubjectUI() {
        // Needs a non-null conversation, unlike updateImageUI, which checks first.
        List<Message> messages = conversation.getMessages();
        // A single message still counts as waiting: size 1 shows the waiting text, size 2 shows
        // the subject.
        if (messages == null || messages.size() <= 1) {
            subjectTextView.setText(getResources().getString(R.string.conversation_waiting_for_response));
        }
        else {
            String value = conversation.getSubject();
            subjectTextView.setText(value);
        }
    }

    private void updateDateUI() {
        List<Message> messages = conversation.getMessages();
        // With messages the last one's time is used, otherwise the conversation's own update time;
        // both are shown as two-digit month/day/year.
        if (messages != null && messages.size() > 0) {
            Long millisecondSince1970 = messages.get(messages.size() - 1).getUpdatedAt().getMillis();
            Date date = new Date(millisecondSince1970);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
            String dateString = dateFormat.format(date);
            dateTextView.setText(dateString);
        }
        else {
            Long millisecondSince1970 = conversation.getUpdatedAt().getMillis();
            Date date = new Date(millisecondSince1970);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
            String dateString = dateFormat.format(date);
            dateTextView.setText(dateString);
        }
    }

    private void updateBodyUI() {
        List<Message> messages = conversation.getMessages();
        // Uses the same threshold as updateSubjectUI, so with up to one message the subject moves
        // into the body; with three messages the third one's body is shown.
        if (messages == null || messages.size() <= 1) {
            String value = conversation.getSubject();
            bodyTextView.setText(value);
        }
        else {
            String value = messages.get(messages.size() - 1).getBody();
            bodyTextView.setText(value);
        }
    }
}
