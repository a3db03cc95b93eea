package com.evrerel.ercs.message;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.evrerel.ercs.RCSApp;

import java.util.regex.Matcher;

/**
 * Smileys in text: the codes "/:name@" of {@link NewEmojiParser} shown as pictures or as their
 * tips ("[微笑]"), and the picker that types them.
 */
public class EmojiManager {

	private static final int PAGE_SIZE = 63;

	private static NewEmojiParser parser() {
		return NewEmojiParser.getInstance(RCSApp.getInstance());
	}

	private static Drawable smiley(Context context, String code) {
		Integer res = parser().mSmileyToRes.get(code);
		if (res == null || res <= 0) {
			return null;
		}
		Drawable d = context.getResources().getDrawable(res);
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		d.setBounds(0, 0, size, size);
		return d;
	}

	/** the text with each smiley code drawn as its picture */
	public static CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
		if (parser().mPattern == null) {
			return builder;
		}
		Matcher matcher = parser().mPattern.matcher(builder);
		while (matcher.find()) {
			Drawable d = smiley(RCSApp.getInstance(), matcher.group());
			if (d != null) {
				builder.setSpan(new ImageSpan(d), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}

	/** the text with each smiley code written as its tip, e.g. for notifications */
	public static String addSmileyTipSpans(String text) {
		if (text == null || parser().mPattern == null) {
			return text;
		}
		Matcher matcher = parser().mPattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String tip = parser().mSmileyTipRes.get(matcher.group());
			matcher.appendReplacement(sb, Matcher.quoteReplacement(tip != null ? tip : matcher.group()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Adds to container a grid of smileys (page 0 or 1 of the table) in place of the page shown
	 * before; a tap types the smiley into editText at its cursor.
	 */
	public static void initEmojiGrid(final Context context, View container, final EditText editText, int page) {
		if (!(container instanceof ViewGroup)) {
			return;
		}
		final String[] codes = parser().getSmileyTextArray();
		final int from = Math.min(codes.length, page * PAGE_SIZE);
		final int count = Math.min(PAGE_SIZE, codes.length - from);
		GridView grid = new GridView(context);
		grid.setNumColumns(7);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return count;
			}

			@Override
			public Object getItem(int position) {
				return codes[from + position];
			}

			@Override
			public long getItemId(int position) {
				return from + position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
				iv.setImageDrawable(smiley(context, codes[from + position]));
				return iv;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (editText == null) {
					return;
				}
				int start = Math.max(editText.getSelectionStart(), 0);
				int end = Math.max(editText.getSelectionEnd(), 0);
				editText.getText().replace(Math.min(start, end), Math.max(start, end),
						addSmileySpans(codes[from + position]));
			}
		});
		ViewGroup group = (ViewGroup) container;
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			if (group.getChildAt(i) instanceof GridView) { // the page shown before; the container's own views stay
				group.removeViewAt(i);
			}
		}
		group.addView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
