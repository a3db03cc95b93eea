/*
 * Inflates the letter's text tab and pushes every edit of the message field to the hosting
 * FeatherLetterActivity, together with a flag saying whether the text holds anything besides
 * whitespace.
 */
package com.evrerel.ercs.featherLetter.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evrerel.ercs.R;

/**
 * The text tab of a letter: what is typed goes to the letter screen.
 */
public class MessageFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_letter_message, container, false);
		EditText etMessage = (EditText) view.findViewById(R.id.et_message);
		etMessage.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The untrimmed text is always passed. The flag is false for input such as "  ",
				// so the host can tell whether there is content to send. The cast requires the
				// fragment to sit in a FeatherLetterActivity.
				String text = s.toString();
				((FeatherLetterActivity) getActivity()).setMessageContent(text, text.trim().length() > 0);
			}
		});
		return view;
	}
}
