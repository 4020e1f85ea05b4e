package com.welvavex.outdoors.cabelas.tools;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.outdoors.cabelas.R;

public class ToolMessageViewActivity extends ToolbarBaseActivity {
	
	private int messageId;
	private MessageManager messageManager;
	private WebView messageView;
	
	
	@Override
	protected String getViewTitle() {
		return getString(R.string.messages);
	}
	

	@Override
	protected String getToolName() {
		return null;
	}


	@Override
	protected int toolViewLayout() {
		return R.layout.tool_message_detail;
	}
	
	
	@Override
	protected void addToolbarButtons() {
		// do nothing
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		messageView =(WebView)findViewById(R.id.MessageView);
		
		Bundle extras = getIntent().getExtras();
		// Every field below is read from the extras, and messageId is needed for the later fetch.
		if (extras != null && extras.containsKey("_id")) {
			messageId = extras.getInt("_id");
			
			// we first update with what we have and then go back to the message manager to update again
			((TextView)findViewById(R.id.SubjectView)).setText(extras.getString("subject"));
			((TextView)findViewById(R.id.FromView)).setText(extras.getString("from_name"));
			String htmlString = extras.getString("text");
			// we have the message text locally.
			if (htmlString != null && htmlString.length() != 0) {		
				// Null subject keeps the one from the extras, but a null sender is replaced by the
				// default sender text.
				updateMessageView(null, null, htmlString);
			}
			else { // get the message text
				messageManager = MessageManager.getInstance();
				/*
				 * we are going to update the screen with what we have (not the message text)
				 * and then try again with the messageManager.
				 */
				Handler handler  = new Handler() {
					// Created in onCreate, so this runs on the UI thread and may touch views.
					public void handleMessage(Message msg) {
						if (msg.obj instanceof Exception) {
							// show error and get out.
							showToast(R.string.error_message_not_available);
							finish();
						}
						else {
							// The reply signals only completion, so the message is looked up again
							// by id.
							PrivateMessage privMsg = messageManager.getMessage(messageId);
							updateMessageView(privMsg.getSubject(), privMsg.getFromName(), privMsg.getMessageText());
						}
							
					}
				};
				messageManager.getMessage(messageId, handler);
				
			}
		}
		else {
			// There is not message id and there is nothing that we can do
			finish();
		}
	}
	
	
	/**
	 * Update the Message View Screen.
	 * 
	 * A null subject is left unchanged; a null sender is replaced
	 * by the default sender text.
	 * 
	 * @param subject Subject of the message.
	 * @param from Name of the sender.
	 * @param htmlString Body of the message. 
	 */
	private void updateMessageView(String subject, String from, String htmlString) {
		if (subject != null) {
			((TextView)findViewById(R.id.SubjectView)).setText(subject);
		}
		if (from != null) {
			((TextView)findViewById(R.id.FromView)).setText(from);
		}
		else {
			((TextView)findViewById(R.id.FromView)).setText(R.string.message_from);
		}
		((ProgressBar)findViewById(R.id.progress_bar)).setVisibility(View.GONE);
		messageView.setVisibility(View.VISIBLE);
		// A null base URL and MIME type, so the body loads as HTML decoded as UTF-8.
		messageView.loadDataWithBaseURL(null, htmlString, null, "utf-8", null);
	}
}
