package com.evrerel.ercs.message.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.RecipientCache;
import com.evrerel.ercs.view.XListView;

public class MessageActivity extends Activity implements RecipientCache.ContactChangeListener, XListView.IXListViewListener{
	/**
	 * Message list adapter: builds item views for each message content type
	 * and maps each row to a view type for the list.
	 */
	private class MessageAdapter extends CursorAdapter {
        private LayoutInflater mInflater;
        
        @Override
        /**
         * Make a new view to hold the data pointed to by cursor.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	View view = null;
            // The cursor must carry both "_content_type" and "_send_recv". getColumnIndex gives -1
            // for a missing column, which getInt cannot read.
            int contentType = cursor.getInt(cursor.getColumnIndex("_content_type"));
            // 0 means the message was sent by the user, anything else received
            int sendOrRecv = cursor.getInt(cursor.getColumnIndex("_send_recv"));
            // Each case must inflate the layout family that the same content type and direction
            // map to in getItemViewType. Otherwise a recycled view with the wrong layout would be
            // handed back for binding.
            switch (contentType) {
            case 0:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_msg, null);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_msg, null);
            	}
            	break;
            case 1:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_img, parent, false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_img, parent, false);
            	}
            	break;
            case 2:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_voice, parent,false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_voice, parent,false);
            	}
            	break;
            case 4:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_video, parent,false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_video, parent,false);
            	}
            	break;
            case 5:
            	// System events use one layout whatever the direction, so they have a single view
            	// type.
            	view = mInflater.inflate(R.layout.im_item_system_event, parent, false);
            	break;
            case 6:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_document, parent, false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_document, parent, false);
            	}
            	break;
            case 7:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_audio, parent,false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_audio, parent,false);
            	}
            	break;
            case 9:
            	view = mInflater.inflate(R.layout.notification_item, parent, false);
            	break;
            case 10:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_voice, parent,false);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_voice, parent,false);
            	}
            	break;
            case 11:
            	if(sendOrRecv == 0) {
            		view = mInflater.inflate(R.layout.im_item_me_msg, null);
            	} else {
            		 view = mInflater.inflate(R.layout.im_item_other_msg, null);
            	}
            	break;
            default:
            	break;
            }

            return view;
        }

        
        public MessageAdapter(Context context) {
            // Starts with no cursor and no auto-requery. A cursor must be swapped in before the
            // list asks for view types, because getItemViewType reads getCursor directly.
            super(context, null, false);
    		mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getViewTypeCount() {
        	// getItemViewType returns values 0 to 17, so this count must stay above the largest
        	// one. A new content type or direction needs a new unused number here.
        	return 18;
        }
        
        @Override
        public int getItemViewType(int position) {
            // This moves the adapter's shared cursor. CursorAdapter moves it to the right row
            // again in getView before newView or bindView.
            Cursor tempCursor = getCursor();
            tempCursor.moveToPosition(position);
            int viewType;
            switch (tempCursor.getInt(tempCursor.getColumnIndex("_content_type"))) {
            case 0:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 1;
                } else {
                    viewType = 0;
                }
            	break;
            case 1:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 3;
                } else {
                    viewType = 2;
                }
            	break;
            case 2:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 4;
                } else {
                    viewType = 5;
                }
            	break;
            case 4:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                     viewType = 9;
                   } else {
                     viewType = 10;
                   }
            	break;
            case 5:
            	 // Types 5 and 9 ignore "_send_recv", matching newView.
            	 viewType = 6;
            	break;
            case 6:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                  viewType = 11;
                } else {
                  viewType = 12;
                }
            	break;
            case 7:
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 7;
                } else {
                    viewType = 8;
                }
            	break;
            case 9:
            	viewType = 13;
            	break;
            case 10:
            	// Content type 10 shares the voice layouts of type 2 but keeps its own view types,
            	// 16 and 17. Views recycled for one are never reused for the other.
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 16;
                } else {
                    viewType = 17;
                }
            	break;
            case 11:
            	// Content type 11 shares the text layouts of type 0 but uses view types 15 and 14
            	// instead of 1 and 0.
            	if (tempCursor.getInt(tempCursor.getColumnIndex("_send_recv")) == 0) {
                    viewType = 15;
                } else {
                    viewType = 14;
                }
            	break;
            default:
            	// -1 is the list's ignore type, so rows with an unlisted content type, such as 3
            	// or 8, are never recycled.
            	viewType = -1;
            	break;
            }
            
            return viewType;
        }
    } 
}
