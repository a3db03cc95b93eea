/*
 * An EditText whose context-menu handling performs select-all, cut, copy and paste itself, through
 * the system clipboard, instead of using the default handler. Cut and copy work on the current
 * selection. Paste appends the clipboard text to the end of the whole content.
 */
package com.evrerel.ercs.message;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Selection;
import android.util.AttributeSet;
import android.widget.EditText;

public class MyEditText extends EditText {
	private static final int ID_COPY = android.R.id.copy;
	private static final int ID_PASTE = android.R.id.paste;
	private static final int ID_CUT = android.R.id.cut;
	private static final int ID_SELECT_ALL = android.R.id.selectAll;
	private static final String CLIP_TEXT = "clip_text";
	/**
	 * Context kept from construction; cut and copy get the clipboard service through it, while
	 * paste uses getContext().
	 */
	private Context mContext;
	
	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean consumed = false;
		// The defaults cover the whole text; when the view has focus they narrow to the selection,
		// ordered and clamped at 0, e.g. a selection from 5 back to 2 gives min 2 and max 5, and
		// an absent selection (-1) gives 0.
		int min = 0;
		int max = getText().length();

		if (isFocused()) {
			final int selStart = getSelectionStart();
			final int selEnd = getSelectionEnd();
			min = Math.max(0, Math.min(selStart, selEnd));
			max = Math.max(0, Math.max(selStart, selEnd));
		}
		switch (id) {
		case ID_SELECT_ALL:
			selectAllText();
			consumed = true;
			break;
		case ID_CUT:
			// 剪切
			ClipData clipData = ClipData.newPlainText(CLIP_TEXT,
					getText().subSequence(min, max));
			if (clipData != null) {
				ClipboardManager cm = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(clipData);
			}
			// The range is deleted only after it has been placed on the clipboard, so the clip
			// holds the removed text.
			deleteText_internal_2(min, max);
			consumed = true;
			break;
		case ID_COPY:
			// 复制
			clipData = ClipData.newPlainText(CLIP_TEXT,
					getText().subSequence(min, max));
			if (clipData != null) {
				ClipboardManager cm = (ClipboardManager) mContext
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setPrimaryClip(clipData);
			}
			consumed = true;
			break;
		case ID_PASTE:
			// 粘贴
			ClipboardManager clip = (ClipboardManager) getContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData primaryClip = clip.getPrimaryClip();
			CharSequence pasted = (primaryClip != null && primaryClip.getItemCount() > 0)
					? primaryClip.getItemAt(0).getText() : null;
			if (pasted != null) {
				// Paste ignores the selection: the clipboard text is joined to the full current
				// text, and the result is passed through EmojiManager.addSmileySpans and replaces
				// the content.
				this.setText(EmojiManager.addSmileySpans(getText().toString() + pasted));
				// Puts the cursor after the last character of the new content.
				this.setSelection(getText().toString().length());
			}
			consumed = true;
			break;
		// Any other menu id returns false and is not passed on to the superclass.
		default:
			break;
		}
		return consumed;
	}
	
	private boolean selectAllText() {
		int length = getText().length();
		Selection.setSelection(getText(), 0, length);
		// Reports whether there was anything to select; empty text gives false.
		return length > 0;
	}

	private void deleteText_internal_2(int start, int end) {
		getText().delete(start, end);
	}
}
