/*
 * Binds each chat message to a chat_item row: author alias, time, avatar, and message text after
 * emoji substitution and attachment formatting by AdapterHelper.treatAttachments. Tapping the
 * avatar opens a direct message with the author. Tapping the text or time of a message whose
 * content starts with "$$" opens that message's conversation in MainActivity. mInflater, holder,
 * context, getItem and setAvatar are inherited from AbstractChatAdapter. An exception during
 * binding is logged, and the row is returned as far as it was filled.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ListView;

import com.bravazo.mod.MainActivity;
import com.bravazo.mod.R;
import com.bravazo.mod.logutils.LogUtils;
import com.bravazo.mod.main.storage.DatabaseHelper;
import com.bravazo.mod.rest.domain.Chat;
import com.bravazo.mod.rest.domain.DirectApp;
import com.bravazo.mod.utils.DateAndPrefsUtils;
import com.bravazo.mod.utils.GeneralUtils;
import com.bravazo.mod.utils.NotificationsUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ChatAdapter extends AbstractChatAdapter implements Filterable {

    public ChatAdapter(Activity context, List<Chat> chats, int appId, ListView mListView) {
        super(context, chats, appId, mListView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chat_item, parent, false);
            // holder is an inherited field, not a local, so after each call it refers to the row
            // that was bound last.
            holder = new Holder();
            convertView.setTag(holder);
            loadUI(holder, convertView);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final Chat chatItem = getItem(position);
        if (chatItem != null) {
            try {
                // A message without an author gets an empty alias.
                holder.msgAuthorTxt.setText(Html.fromHtml(chatItem.getAuthor() != null ? chatItem.getAuthor()
                        .getAlias() : ""));
                holder.timeTxt.setText(DateAndPrefsUtils.getTimeWithMaybeDate(chatItem.getDateCreated()));
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on the avatar of an authorless message are ignored.
                        if (chatItem.getAuthor() == null) {
                            return;
                        }
                        context.overridePendingTransition(R.anim.falling, R.anim.abc_fade_out);
                        DirectApp currentDirectApp = DatabaseHelper.getDMChannel(context, chatItem.getAppId());
                        NotificationsUtils.displayDm(context, chatItem.getAuthor().getAvatar(), chatItem.getAuthor()
                                .getId(), chatItem.getAppId(), chatItem.getAuthor().getAlias(), currentDirectApp);
                    }
                });
                holder.msgTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only content starting with "$$" reacts to a tap, the same prefix
                        // AdapterHelper treats as a placeholder.
                        if (chatItem.getContent().startsWith("$$")) {
                            openQuestionConversation(chatItem);
                        }
                    }
                });
                holder.timeTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (chatItem.getContent().startsWith("$$")) {
                            openQuestionConversation(chatItem);
                        }
                    }
                });
                setAvatar(chatItem.getAuthor(), holder);
                String newContent = chatItem.getContent();
                // Emoji substitution runs only when the text contains at least one token from
                // GeneralUtils.emojiArray.
                if (StringUtils.indexOfAny(newContent, GeneralUtils.emojiArray) >= 0) {
                    newContent = GeneralUtils.insertEmoji(newContent);
                }
                // Shown at once, then replaced by treatAttachments, which sets the text again on
                // every path.
                holder.msgTxt.setText(Html.fromHtml(newContent));
                AdapterHelper.treatAttachments(holder.msgTxt, holder.msgPhoto, chatItem.getAttachments(), chatItem, newContent, context);
                holder.msgAuthorTxt.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                LogUtils.log("Error in question chat: " + e.getMessage());
            }
        }
        return convertView;
    }

    /**
     * Needs a non-null author, because alias and email are read directly. The action string sent
     * with the intent is what lets MainActivity tell this launch apart.
     */
    private void openQuestionConversation(Chat chat) {
        Intent intent = new Intent(context, MainActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("conversationId", chat.getConversationId());
        bundle.putInt("appId", chat.getAppId());
        bundle.putInt("postId", chat.getId());
        bundle.putString("author_name", chat.getAuthor().getAlias());
        bundle.putString("author_email", chat.getAuthor().getEmail());
        bundle.putString("content", chat.getContent());
        intent.putExtras(bundle);
        intent.setAction("questionCopyPasteChatNotification");
        context.startActivity(intent);
    }

}
