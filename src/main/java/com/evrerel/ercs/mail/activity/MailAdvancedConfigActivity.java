/*
 * Lets the user enter a mail account's address, password and receive and send server settings by
 * hand, then saves them into the shared MailGlobal.mailConfig and starts a login. onCreate wires
 * listeners that keep the port fields in step with the SSL switches and the receive host, offers
 * address completions built by autoAddress, and fills the form from the shared config through
 * initData. Pressing OK runs checkData, then reinitData copies the fields into the shared config,
 * and only then is a MailLoginTask started with a loading dialog. The form and the login task use
 * the same MailConfigDO instance.
 */
package com.evrerel.ercs.mail.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSApp;
import com.evrerel.ercs.mail.MailGlobal;
import com.evrerel.ercs.mail.config.MailConfigDO;
import com.evrerel.ercs.mail.task.MailLoginTask;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.view.DialogFactory;
import com.evrerel.ercs.view.EditTextWithDel;

import java.util.ArrayList;

public class MailAdvancedConfigActivity extends Activity {

	private AutoCompleteTextView txtUser;
	private EditTextWithDel txtPasswd;
	private EditTextWithDel txtReceiveHost;
	private EditTextWithDel txtReceivePort;
	private Switch swReceiveUseSSL;
	private EditTextWithDel txtSendHost;
	private EditTextWithDel txtSendPort;
	private Switch swSendUseSSL;


	/**
	 * Created on each OK press that passes checkData; kept so onDestroy can dismiss it if the
	 * activity goes away while the login still runs.
	 */
	Dialog loginingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mail_advanced_config);

		txtUser = (AutoCompleteTextView) findViewById(R.id.mail_advanced_config_user);
		txtPasswd =  (EditTextWithDel)findViewById(R.id.mail_advanced_config_passwd);
		txtReceiveHost = (EditTextWithDel)findViewById(R.id.mail_receive_host);
		txtReceivePort = (EditTextWithDel)findViewById(R.id.mail_receive_port);
		swReceiveUseSSL = (Switch)findViewById(R.id.mail_config_ssl_receive_switch);
		txtSendHost =  (EditTextWithDel)findViewById(R.id.mail_send_host);
		txtSendPort = (EditTextWithDel) findViewById(R.id.mail_send_port);
		swSendUseSSL = (Switch)findViewById(R.id.mail_config_ssl_send_switch);
		final ImageView btnUserClean =  (ImageView)findViewById(R.id.mail_advance_config__delete_button);


		TextView txtBack = (TextView)findViewById(R.id.mail_advanced_config_show_title);
		txtBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MailAdvancedConfigActivity.this.finish();
			}
		});


		// Picks the receive port from the host text and the switch: a host containing "imap" gets
		// 143, or 993 with SSL; any other host gets 110, or 995 with SSL. E.g. host "imap.x" with
		// the switch turned off yields 143. A port typed by hand is overwritten.
		swReceiveUseSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String portValue="";
				String receiveHost = txtReceiveHost.getText().toString();
				//SSL change port
				if(!receiveHost.contains("imap")){
					portValue = "110";
				}else{
					portValue = "143";
				}

				if(isChecked){
					if(!receiveHost.contains("imap")){
						portValue = "995";
					}else{
						portValue = "993";
					}

				}

				txtReceivePort.setText(portValue);

			}
		});
		// The send port follows only the switch, 465 with SSL and 25 without, replacing whatever
		// was typed.
		swSendUseSSL.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				String portValue="";

				if(isChecked){
					portValue = "465";
				}else{
					portValue="25";
				}

				txtSendPort.setText(portValue);

			}
		});
		txtReceiveHost.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Same port table as the receive SSL listener, run on each host edit, so a host that
			// gains or loses "imap" moves the port between the IMAP and POP pair for the current
			// SSL state.
			@Override
			public void afterTextChanged(Editable s) {
				String portValue="";
				if(s.toString().contains("imap")){
					if(swReceiveUseSSL.isChecked()){
						portValue = "993";
					}else{
						portValue = "143";
					}
				}else{
					if(swReceiveUseSSL.isChecked()){
						portValue = "995";
					}else{
						portValue = "110";
					}
				}
				txtReceivePort.setText(portValue);
			}
		});
		btnUserClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtUser.setText("");
			}
		});

		txtUser.addTextChangedListener(new TextWatcher() {

			@SuppressLint("NewApi")
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Rebuilds the suggestion adapter on every change to a non-blank address; blank
				// input leaves the previous adapter in place.
				String user = MailAdvancedConfigActivity.this.txtUser.getText().toString();
				if (user != null && !"".equals(user.trim())) {
					txtUser
							.setDropDownBackgroundDrawable(getResources()
									.getDrawable(R.drawable.bg_mail_hint_background));
					// setScrollBarSize may be missing at runtime, so NoSuchMethodError is caught
					// and logged and the suggestions are still set up.
					try {
						txtUser
								.setScrollBarSize(CommonUtil
										.dip2px(RCSApp
												.getInstance()
												.getApplicationContext(), 4.0F));
					} catch (NoSuchMethodError e) {
						MyLogger.getLogger(MailAdvancedConfigActivity.class.getName()).e("", e);
					} catch (Exception e) {
						MyLogger.getLogger(MailAdvancedConfigActivity.class.getName()).e("", e);
					}
					ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(MailAdvancedConfigActivity.this,
							R.layout.mail_address_config_list_item,
							autoAddress(user));
					// One field height per suggestion, capped at four rows: seven suggestions give
					// 4 × the field height, two give 2 ×, none gives zero.
					int addressSize = autoAddress(user).size();
					if (addressSize > 4) {
						txtUser.setDropDownHeight(txtUser.getHeight() * 4);
					} else {
						txtUser.setDropDownHeight(txtUser.getHeight() * addressSize);
					}
					txtUser.setAdapter(mAdapter);
				}


			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button hides when the text is empty and shows only when there is text
				// while the field has focus; otherwise its visibility is left unchanged.
				if(s.toString().equals("")){
					btnUserClean.setVisibility(View.GONE);
				}else if(txtUser.isFocused()){
					btnUserClean.setVisibility(View.VISIBLE);
				}

				String mailAddress = s.toString();
				if(Utility.checkEmail(mailAddress)){
					if(mailAddress.equals(MailGlobal.mailConfig.getMailAddress())){
					}
				}
			}
		});
		Button ok = (Button)findViewById(R.id.mail_advanced_config_ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// reinitData must write the form into the shared config before the task is built
				// with that config, and it relies on checkData having proved that both ports parse
				// as integers.
				if (checkData()) {
					reinitData();
					loginingDialog = DialogFactory.getLoadingDialog(MailAdvancedConfigActivity.this, getString(R.string.hint_mail_logining), false, null);
					loginingDialog.show();
					loginingDialog.setCanceledOnTouchOutside(false);
					MailLoginTask task = new MailLoginTask(MailAdvancedConfigActivity.this, MailGlobal.mailConfig, loginingDialog, true, true);
					task.execute();
				}
			}
		});

		// Passing false also loads the stored address into the user field, which fires the user
		// watcher and can set up suggestions.
		initData(false);


	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loginingDialog != null && loginingDialog.isShowing()) {
			loginingDialog.dismiss();
		}
	}


	/**
	 * Checks in a fixed order and toasts only the first problem: blank user (trimmed), empty
	 * password (not trimmed), malformed address, address already configured, each empty host or
	 * port, then a port above 65535. Returns true only if every check passes; a non-numeric port
	 * is logged and returns false with no toast.
	 */
	private boolean checkData() {
		boolean bRet = false;

		String user = txtUser.getText().toString();
		String passwd = txtPasswd.getText().toString();
		if (user.trim().equals("")) {

			Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_user_not_null, Toast.LENGTH_SHORT).show();

		} else if (passwd.equals("")) {

			Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_passwd_not_null, Toast.LENGTH_SHORT).show();

		} else if (!Utility.checkEmail(user)) {

			Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_user_not_right, Toast.LENGTH_SHORT).show();

		} else if (MailConfigDO.isMailExists(user)) {

			Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_user_exit, Toast.LENGTH_SHORT).show();

		} else if(txtReceiveHost.getText().toString().equals("")) {

			Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_receive_host_not_null, Toast.LENGTH_SHORT).show();

		} else if(txtReceivePort.getText().toString().equals("")) {

			Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_receive_port_not_null, Toast.LENGTH_SHORT).show();

		}else if(txtSendHost.getText().toString().equals("")){

			Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_send_host_not_null, Toast.LENGTH_SHORT).show();

		}else if(txtSendPort.getText().toString().equals("")){

			Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_send_port_not_null, Toast.LENGTH_SHORT).show();

		} else {
			try{
				if(Integer.parseInt(txtReceivePort.getText().toString()) > 65535 || Integer.parseInt(txtSendPort.getText().toString()) >65535){
					Toast.makeText(MailAdvancedConfigActivity.this, R.string.mail_port_ill, Toast.LENGTH_SHORT).show();

				}else{
					bRet = true;
				}
			}catch(NumberFormatException e){
				// an unparsable port would make reinitData() fail, so the data is rejected
				MyLogger.getLogger(MailAdvancedConfigActivity.class.getName()).e("", e);
			} catch(Resources.NotFoundException e){
				MyLogger.getLogger(MailAdvancedConfigActivity.class.getName()).e("", e);
			}
		}

		return bRet;
	}


	/**
	 * Overwrites the shared config in place. The address is trimmed, but the password and hosts
	 * are stored as typed. Integer.valueOf throws on a non-numeric port, so this must run only
	 * after checkData returns true. setReceiveType is called after host, port and SSL are set.
	 */
	private void reinitData() {
		MailConfigDO mailConfig = MailGlobal.mailConfig;

		mailConfig.setMailAddress(txtUser.getText().toString().trim());
		mailConfig.setPassword(txtPasswd.getText().toString());
		mailConfig.setReceiveHost(txtReceiveHost.getText().toString());
		String strReceivePort = txtReceivePort.getText().toString();
		mailConfig.setReceivePort(Integer.valueOf(strReceivePort));
		mailConfig.setReceiveUseSSL(swReceiveUseSSL.isChecked());
		mailConfig.setSmtpHost(txtSendHost.getText().toString());
		mailConfig.setSmtpPort(Integer.valueOf(txtSendPort.getText().toString()));
		mailConfig.setSmtpUseSSL(swSendUseSSL.isChecked());
		mailConfig.setReceiveType();
	}

	/**
	 * With bExpectedUser true, the address field keeps its current text; every other field is
	 * reloaded from the shared config.
	 */
	private void initData(boolean bExpectedUser) {
		MailConfigDO mailConfig = MailGlobal.mailConfig;

		if(!bExpectedUser){
			txtUser.setText(mailConfig.getMailAddress());
		}
		txtPasswd.setText(mailConfig.getPassword());
		txtReceiveHost.setText(mailConfig.getReceiveHost());
		// Set after the host and the switch, because setting either fires a listener that writes
		// a default port. The stored port then wins.
		swReceiveUseSSL.setChecked(mailConfig.isReceiveUseSSL());
		txtReceivePort.setText(String.valueOf(mailConfig.getReceivePort()));
		txtSendHost.setText(mailConfig.getSmtpHost());
		swSendUseSSL.setChecked(mailConfig.isSmtpUseSSL());
		txtSendPort.setText(String.valueOf(mailConfig.getSmtpPort()));
	}


	private ArrayList<String> autoAddress(String key) {
		ArrayList<String> result = new ArrayList<String>();

		String[] configMails = MailConfigDO.defaultConfigMails;
		if (key.contains("@")) {
			int index = key.indexOf("@");
			String front = key.substring(0, index);
			String end = key.substring(index);
			for (int i = 0; i < configMails.length; i++) {
				if (configMails[i].contains(end)) {
					result.add(front + configMails[i]);
				}
			}
		} else {
			for (int i = 0; i < configMails.length; i++) {
				result.add(key + configMails[i]);
			}
		}
		return result;
	}


	@Override
	public void finish() {
		super.finish();
	}
}
