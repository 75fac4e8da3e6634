/*
 * Shows one message of a conversation as a list cell. setupUI inflates the layout and fills the
 * @PIView fields, and the caret is then hidden. setData reads the conversation, message and
 * trainer from the map and refreshes the image, date, subject and body in turn. A null message
 * gives a placeholder cell: trainer photo, no date and the waiting and will-respond texts.
 * Otherwise the sender id is compared with the current user to pick whose photo and name to show.
 */
package com.jallafen.android.common.views.conversations;

import android.content.Context;
import android.view.View;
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
import java.util.Map;

public class ConversationMessageCellView extends ItemView {
    private static final String TAG = ConversationMessageCellView.class.getSimpleName();

    @PIView private StateImageView mainImageView;
    @PIView private ImageView caretImageView;
    @PIView private TextView dateTextView;
    @PIView private TextView subjectTextView;
    @PIView private TextView bodyTextView;

    private Conversation conversation;
    private Message message;
    private User trainer;

    public ConversationMessageCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate);
    }

    @Override
    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_conversation_message_cell);
    }

    /**
     * Runs with the caret view from the inflated layout; GONE removes it from layout as well as
     * hiding it, so this cell has no disclosure arrow.
     */
    @PIMethod
    private void setupCaretImageView(ImageView imageView) {
        imageView.setVisibility(View.GONE);
    }

    @Override
    public void setData(Map data) {
        super.setData(data);

        // A missing key yields null, and a value of another type throws ClassCastException here.
        this.conversation = (Conversation) data.get("conversation");
        this.message = (Message) data.get("message");
        this.trainer = (User) data.get("trainer");

        // The update methods read the three fields, so they must run after the assignments above.
        updateImageUI();
        updateDateUI();
        updateSubjectUI();
        updateBodyUI();
    }

    private void updateImageUI() {
        String imageURL;
        // No message yet, so trainer must be non-null here.
        if (message == null) {
            imageURL = trainer.getImageUrl();
        }
        else {
            Long senderId = message.getSenderId();
            User currentUser = User.currentUser();
            // equals compares the boxed ids by value, whereas == on two Long objects would compare
            // references; senderId must be non-null.
            if (senderId.equals(currentUser.getUserId())) {
                imageURL = currentUser.getImageUrl();
            }
            else {
                imageURL = trainer.getImageUrl();
            }
        }
        mainImageView.setImage(imageURL);

        // getDimension returns pixels as a float and the cast truncates, so 96.5 becomes 96; the
        // same value gives a square image.
        int size = (int) getResources().getDimension(R.dimen.ex_item_image_width);
        mainImageView.resize(size, size).setError(R.drawable.profile_image_placeholder).load();
    }

    private void updateSubjectUI() {
        String value;
        if (message == null) {
            value = getResources().getString(R.string.conversation_waiting_for_response);
        }
        else {
            Long senderId = message.getSenderId();
            User currentUser = User.currentUser();
            if (senderId.equals(currentUser.getUserId())) {
                value = currentUser.getNickname();
            }
            else {
                value = trainer.getDisplayName();
            }
        }
        subjectTextView.setText(value);
    }

    private void updateDateUI() {
        String value;
        if (message == null) {
            // An empty string clears any date previously shown, since the placeholder has no date.
            value = "";
        }
        else {
            Long millisecondSince1970 = message.getUpdatedAt().getMillis();
            Date date = new Date(millisecondSince1970);
            // Zero-padded two-digit month, day and year separated by slashes, in the default time
            // zone; a new formatter is built on each call.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
            value = dateFormat.format(date);
        }
        dateTextView.setText(value);
    }

    private void updateBodyUI() {
        String value;
        if (message == null) {
            value = getResources().getString(R.string.conversation_will_respond);
        }
        else {
            value = message.getBody();
        }
        bodyTextView.setText(value);
    }
}
