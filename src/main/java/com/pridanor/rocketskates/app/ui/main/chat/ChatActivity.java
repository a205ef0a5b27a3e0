/*
 * Shows the texts of one chat conversation and sends typed text into it. The conversation is found
 * by "user" plus the id of the Friend passed as the user extra, which must be present.
 * showMessages rebuilds the whole list from the conversation's stored messages. A send adds the
 * message to the conversation and shows the list before the chat manager sends it, so the text
 * appears without waiting for delivery.
 */
package com.pridanor.rocketskates.app.ui.main.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.pridanor.rocketskates.app.ActonRApp;
import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.pridanor.rocketskates.app.ui.BaseActivity;

/**
 * The chat with one user (the "user" extra): the conversation's texts, and a text sent to them.
 * A conversation is named "user" and the user's id, as UserProfileActivity names it.
 */
public class ChatActivity extends BaseActivity {
    private EMConversation conversation;
    private ArrayAdapter<String> texts;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.activity_chat);
        Friend user = getIntent().getParcelableExtra(ActonRApp.Extras.USER);
        setTitle(user.userName);
        conversation = EMChatManager.getInstance().getConversation("user" + user.id);
        texts = new ArrayAdapter<String>(this, R.layout.content_list_item, R.id.content_text);
        ((ListView) findViewById(R.id.message_list)).setAdapter(texts);
        final EditText input = (EditText) findViewById(R.id.message_text);
        findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString().trim();
                // Text that is empty after trimming is not sent.
                if (text.isEmpty()) {
                    return;
                }
                EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                message.addBody(new TextMessageBody(text));
                // Addressed to the conversation's own user name, so the message goes to the same
                // partner the conversation is keyed by.
                message.setReceipt(conversation.getUserName());
                conversation.addMessage(message);
                input.setText("");
                showMessages();
                EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int code, String error) {
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }
                });
            }
        });
        showMessages();
    }

    private void showMessages() {
        // Cleared first so each call replaces the rows rather than appending duplicates.
        texts.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            // Only text bodies are listed; other message kinds are skipped.
            if (message.getBody() instanceof TextMessageBody) {
                texts.add(((TextMessageBody) message.getBody()).getMessage());
            }
        }
    }
}
