/*
 * Turns a list of chat conversations into rows that show the contact's name, avatar, last message
 * digest and that message's time. getView fills in the message and time at once from the
 * conversation. It then looks up the contact remotely, by an id cut from the conversation's
 * username. Each row is tagged with that username, so a late answer meant for a row that has since
 * been recycled is dropped. getMessageDigest turns the last message into short text according to
 * its type.
 */
package com.pridanor.rocketskates.app.ui.main.friends;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridanor.rocketskates.app.R;
import com.pridanor.rocketskates.app.controller.Remote;
import com.pridanor.rocketskates.app.data.model.Friend;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatAllHistoryAdapter extends ArrayAdapter<EMConversation> {

	private static final String TAG = "ChatAllHistoryAdapter";
	private TextView name;
	private TextView time;
	private TextView message;
	private ImageView avatar;
	private int index;
	private boolean notiyfyByFilter;

	private LayoutInflater inflater;
	private List<EMConversation> conversationList;
	/**
	 * Snapshot of the conversations taken at construction. Later changes to the caller's list do
	 * not reach it.
	 */
	private List<EMConversation> copyConversationList;
	/**
	 * Shared by all rows and overwritten by whichever user lookup completes last.
	 */
	private Friend friend;



	public ChatAllHistoryAdapter(Context context, int textViewResourceId,
			List<EMConversation> objects) {
		super(context, textViewResourceId, objects);
		// The same list object also goes to ArrayAdapter, so both read the caller's list.
		this.conversationList = objects;
		copyConversationList = new ArrayList<EMConversation>();
		copyConversationList.addAll(objects);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.conversation_list_item,
					parent, false);
		}
		final View itemView = convertView;
		// The avatar and name stay empty until the user lookup succeeds, so a recycled row does
		// not show the previous ones.
		itemView.findViewById(R.id.avatar).setVisibility(View.INVISIBLE);
		((TextView)itemView.findViewById(R.id.name)).setText("");
		final EMConversation conversation = getItem(position);

		final String username = conversation.getUserName();
		// The row answers only the lookup of the conversation it shows now.
		itemView.setTag(username);
		//显示用户名
		Log.e("username", username);
		// The username must have more than four characters; the rest is the user's id, e.g.
		// "userAb12" gives "Ab12".
		Remote.getUserById(username.substring(4,username.length()), new Remote.RemoteCallback() {
			@Override
			public void data(JsonElement data) {
				if (!username.equals(itemView.getTag())) {
					return;
				}
				friend = new Friend(data.getAsJsonObject());
				// The name is filled in only for conversations that hold messages. Otherwise it
				// stays empty, as cleared above.
				if(conversation.getMsgCount()!=0)
					((TextView)itemView.findViewById(R.id.name)).setText(friend.userName);
				Remote.getUserPic(friend, (ImageView) itemView.findViewById(R.id.avatar));
				// The avatar becomes visible only after the picture request for the matched user
				// has been issued.
				itemView.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
			}

			@Override
			public void error(Exception e) {
				Log.e(TAG,"获取好友信息失败！"+String.valueOf(index));
			}
		});



		// 获取与此用户/群的聊天记录
		EMMessage lastMessage = conversation.getLastMessage();
		// 最后一条消息的内容作为item的message内容; a conversation with no messages shows none
		((TextView)itemView.findViewById(R.id.message)).setText(lastMessage == null ? "" : getMessageDigest(lastMessage,
				(this.getContext())), TextView.BufferType.SPANNABLE);
		((TextView)itemView.findViewById(R.id.time)).setText(lastMessage == null ? "" : DateUtils.getTimestampString(new Date(lastMessage
				.getMsgTime())));
		Log.e(TAG,String.valueOf(position));

		return convertView;
	}




	/**
	 * 根据消息内容和消息类型获取消息内容提示
	 */
	private String getMessageDigest(EMMessage message, Context context) {
		String digest = "";
		// Image messages give a fixed placeholder label and text messages give their full text.
		// Any other type is logged and gives an empty string.
		switch (message.getType()) {
		case IMAGE: // 图片消息
			ImageMessageBody imageBody = (ImageMessageBody) message.getBody();
			digest = "[图片]";
			break;
		case TXT: // 文本消息
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			break;
		default:
			EMLog.e(TAG, "unknow type");
			return "";
		}

		return digest;
	}

	
	

}
