/*
 * Drives a VoiceRecorder from the touch events of the press-to-speak button. Pressing down starts
 * recording, and moving above the button's top edge switches the hint to cancel. Lifting either
 * discards the recording or stops it and hands the file info to the host activity. Any other
 * action, such as a cancel, discards the recording and clears the pressed state.
 */
package com.evrerel.ercs.featherLetter.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.message.FileUtil;
import com.evrerel.ercs.message.VoiceRecorder;
import com.evrerel.ercs.util.MyLogger;

/**
 * The voice tab of a letter: hold to record, release to keep the recording (moving up first
 * throws it away); the recording goes to the letter screen.
 */
public class VoiceFragment extends Fragment {

	private VoiceRecorder voiceRecorder;
	private TextView tvVoice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_letter_voice, container, false);
		// The Handler is bound to the thread that creates the view, which is the UI thread.
		voiceRecorder = new VoiceRecorder(getActivity(), new Handler());
		tvVoice = (TextView) view.findViewById(R.id.message_tv_voice);
		view.findViewById(R.id.btn_press_to_speak).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					tvVoice.setText(R.string.msg_msg_voice_release_send);
					try {
						voiceRecorder.startRecording(null, getActivity().getApplicationContext());
					} catch (Exception e) {
						MyLogger.getLogger("VoiceFragment").e("", e);
						voiceRecorder.discardRecording();
						Toast.makeText(getActivity(), "录音失败！", Toast.LENGTH_SHORT).show();
						return false;
					}
					return true;
				case MotionEvent.ACTION_MOVE:
					// Negative y means the finger is above the button's top edge; for example, y =
					// -5 shows the cancel hint and y = 10 shows the send hint.
					tvVoice.setText(event.getY() < 0 ? R.string.msg_msg_voice_release_cancel
							: R.string.msg_msg_voice_release_send);
					return true;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					tvVoice.setText(R.string.msg_msg_voice_press_speak);
					if (event.getY() < 0) {
						voiceRecorder.discardRecording();
						return true;
					}
					// Only a length above 0 reaches the host; a zero or negative length leaves the
					// host untouched.
					int length = voiceRecorder.stopRecording();
					if (length > 0) {
						// If FileUtil finds no info, null is still passed, with the flag false.
						FileUtil.FileInfo fi = FileUtil.getFileInfo(getActivity().getBaseContext(),
								voiceRecorder.getVoiceFileName(length));
						((FeatherLetterActivity) getActivity()).setVoiceContent(fi, fi != null);
					}
					return true;
				// Covers ACTION_CANCEL and any other action, so a gesture that ends without
				// ACTION_UP never leaves a recording running.
				default:
					v.setPressed(false);
					voiceRecorder.discardRecording();
					return false;
				}
			}
		});
		return view;
	}
}
