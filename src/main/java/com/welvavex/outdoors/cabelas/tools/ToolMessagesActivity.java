/*
 * Shows the user's messages in a list backed by a database cursor from the shared MessageManager,
 * and lets the user open or delete each one. onCreate first fills the list from the messages
 * already stored, then asks the manager to fetch from the server. The fetch, mark-read and delete
 * calls all report back through one Handler, which rebuilds the list or shows a toast. Every
 * rebuild closes the previous cursor and opens a new one, and onDestroy closes the last. Deleting
 * goes popup action, then a confirmation dialog under request code 33, then onActivityResult, with
 * the chosen id held in a field between those steps.
 */
package com.welvavex.outdoors.cabelas.tools;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.android.widgets.ActionBarItem;
import com.welvavex.mobile.android.widgets.PopupActionBar;
import com.welvavex.outdoors.cabelas.R;

import java.text.DateFormat;
import java.util.Date;

public class ToolMessagesActivity extends ToolbarBaseActivity {
	MessageManager messageManager;
	/**
	 * Fallback sender label, used in the list and in the detail extras whenever the from_name
	 * value is null.
	 */
	private String messageFromString;

	private ListView messageListView;
	/**
	 * Owned by this activity: replaced by each setupListView call and closed in onDestroy. The
	 * adapter rows and launchMessageView both move its position before reading, so every read must
	 * reposition first.
	 */
	private Cursor messageCursor;
	/**
	 * Passed to every MessageManager call, so fetch, mark-read and delete results all come back
	 * through the same handleMessage.
	 */
	private Handler handler;
	private LinearLayout progressBar;
	private RelativeLayout noMessagesView;
	
	@Override
	protected void addToolbarButtons() {}

	@Override
	protected String getToolName() { return null;}

	@Override
	protected String getViewTitle(){
		return getString(R.string.messages);
	}
	
	@Override
	protected int toolViewLayout() {
		return R.layout.tool_messages;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		messageManager = MessageManager.getInstance();
		
		noMessagesView = (RelativeLayout)findViewById(R.id.no_messages);
		// Stays hidden until setupListView knows whether the cursor has any rows.
		noMessagesView.setVisibility(View.GONE);
		
		messageListView = (ListView)findViewById(R.id.message_list);
		
		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		
		messageFromString = getString(R.string.message_from);
		
		// Handler for MessageManager callbacks. A null or non-Exception result rebuilds the list.
		// A WelvavexException shows its own message; any other exception shows a generic error. The
		// progress bar is hidden in every case.
		this.handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg) 
			{
				// A late answer after onDestroy would open a cursor that nothing closes.
				if(isDestroyed()) return;
				progressBar.setVisibility(View.GONE);
				if(msg.obj == null || !(msg.obj instanceof Exception)){
					
					setupListView();
				}
				else{
					if(msg.obj instanceof WelvavexException){
						showToast(((Exception) msg.obj).getMessage());
					}else{
						showToast(R.string.errorUnexpected);
					}
				}
			}
		};
		
		// Builds the list from messages already stored locally, so the screen is not empty while
		// the server fetch runs. The progress bar stays until the handler gets an answer.
		setupListView();
		
		//Fetch messages from server. Once messages are fetched, setupListView is called by handler 
		messageManager.fetchMessagesFromServer(handler);
		
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Rebuilds on every return to this screen, so read or delete changes made elsewhere show
		// up. On first start this runs right after onCreate's own call; each call closes the
		// cursor the previous one opened.
		setupListView();
	}
	
	@Override
	public void onDestroy(){
		// Earlier cursors were already closed by setupListView, so only the current one is left
		// open here.
		if(null != messageCursor){
			messageCursor.close();
		}
		super.onDestroy();
	}
	
	private void setupListView(){
		
		if(null != messageCursor){
			messageCursor.close();
		}
		
		messageCursor = this.messageManager.getMessageCursor();
		// Shows the empty view only when the query returns no rows; for example, a count of 0
		// gives VISIBLE and a count of 3 gives GONE.
		noMessagesView.setVisibility(messageCursor.getCount() == 0 ? View.VISIBLE : View.GONE);
		
        //Map these columns to these views
		String[] cursorColumns = { "subject", "from_name"};
		// getView below is overridden and fills each row itself by column index, so this mapping
		// does not decide what the rows show.
		final int[] viewIds = {R.id.SubjectView, R.id.FromView};

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.list_item_message, messageCursor,
                    	cursorColumns, viewIds){
            	
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					final LayoutInflater inflater =
                        	   (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    	v = inflater.inflate(R.layout.list_item_message, null);                 	
				}
		    
				// Columns are read by position: 0 is the id, 1 the subject, 2 the sender, 3 the
				// received time in seconds, 4 the read flag and 5 the text.
				messageCursor.moveToPosition(position);
				
				TextView subjectView = (TextView) v.findViewById(R.id.SubjectView);
				
				// Both branches set the typeface, because a recycled row could otherwise keep the
				// bold style of an unread message.
				int isRead = messageCursor.getInt(4);
				
				//Show new messages in bold
				if(isRead == 0){					
					subjectView.setTypeface(null, Typeface.BOLD);
				} else {
					subjectView.setTypeface(null, Typeface.NORMAL);
				}
				
                subjectView.setText(messageCursor.getString(1));
                
                TextView fromView = (TextView) v.findViewById(R.id.FromView);
                fromView.setText(getFromString(messageCursor.getString(2)));

                long timestamp = messageCursor.getLong(3);
                //Received date is in seconds. Create Date object with
                //milliseconds value.
                Date dateReceived = new Date(1000l * timestamp);
                // Keeps only the date part, in the default locale and time zone. For example, a
                // timestamp of 86400 seconds becomes 86,400,000 ms, which is 2 Jan 1970 UTC.
                String dateOnly = DateFormat.getDateInstance().format(dateReceived.getTime());
                TextView dateView = (TextView)v.findViewById(R.id.DateView);
                dateView.setText(dateOnly);

                // The id is captured in a final local so each row's quick-action listener deletes
                // that row's message.
                final int messageId = (int)messageCursor.getLong(0);
                
                ImageButton btnQuickAction = (ImageButton)v.findViewById(R.id.QuickActionButton);
                
                // Listeners are set again on every bind, because a recycled view would otherwise
                // act on the message it showed before.
                btnQuickAction.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showActionBar(v, messageId);
					}
				});
                
                v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchMessageView(position);
					}
				});
                
			return v;
			}
        	};
        // A new adapter is made on each rebuild, because the cursor it wraps was just replaced.
        messageListView.setAdapter(adapter);
     
	}
	
	/**
	 * Moves the shared cursor to the tapped row and passes its fields as extras. It then marks the
	 * message read, and the handler rebuilds the list so the row loses its bold style.
	 */
	private void launchMessageView(final int position){
		
		messageCursor.moveToPosition(position);
		
		// The id is looked up by column name here, while the other fields use the same fixed
		// indices as the list rows.
		int messageId = messageCursor.getInt(messageCursor.getColumnIndex("_id"));
		Intent intent = new Intent(this, ToolMessageViewActivity.class);
		intent.putExtra("_id", messageId);
		intent.putExtra("subject", messageCursor.getString(1));
		intent.putExtra("from_name", getFromString((messageCursor.getString(2))));
		intent.putExtra("text", messageCursor.getString(5));
		startActivity(intent);
		
		//Mark the message as read
		this.messageManager.markMessageRead(messageId, true, this.handler);
	}
	
	/**
	 * Returns the sender unchanged, or the localized fallback label when it is null.
	 */
	private String getFromString(String originalFrom){
		if(null == originalFrom) {return this.messageFromString;}
		else {return originalFrom;}
	}
	
	// Id of the message awaiting delete confirmation
	private int messageId;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	// A confirmation needs both request code 33 and result code 2; any other result leaves
	 	// messageId unchanged until the next delete action overwrites it.
	 	switch (requestCode) {
	 		// Result of the delete confirmation dialog
			case 33:
				if (resultCode == 2) {
					this.messageManager.deleteMessage(messageId, handler);
					// Cleared after use, so a later result cannot delete the same id again.
					messageId = -1;
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
	 	}
	}

	/**
	 * Adds the delete action for the given message to the action bar.
	 */
	private void addActionItems(PopupActionBar actionBar, final int aMessageId) {
		String title = null;
		// When isFishApp is true the title stays null and the item is shown with its icon only.
		if(!isFishApp()){
			title = getString(R.string.button_delete);
		}
		ActionBarItem actionItem = new ActionBarItem(R.drawable.icon_trip_delete, title,
				new ActionBarItem.ItemAction() {
					@Override
					public void action(PopupActionBar actionBar) {
						// Stored in a field because the dialog answer arrives later in
						// onActivityResult, which carries only the request and result codes.
						messageId = aMessageId;

						showAlertDialog(33, R.string.confirm_delete,
								R.string.message_confirm_delete, R.string.action_delete,
								R.string.cancel);
						// The popup is dismissed after the dialog is requested, so only the
						// confirmation stays on screen.
						actionBar.dismiss();
					}
				});
		actionBar.addActionItem(actionItem);
	}
	
	private void showActionBar(View anchorView, final int messageId) {
		// The popup is anchored to the row's quick-action button and holds only the delete item.
		PopupActionBar actionBar = new PopupActionBar(anchorView);
		addActionItems(actionBar, messageId);
		actionBar.show(anchorView);
	}
}
