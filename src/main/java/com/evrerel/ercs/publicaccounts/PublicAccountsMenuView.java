/*
 * Shows one public-account menu entry as a button and runs that entry's command when it is tapped.
 * setData stores the entry, its sub-entries and the destination address, then doInit builds a
 * popup list of up to five rows when there are sub-entries and makes this view its own click
 * listener. onClick either opens or closes that popup, or acts on the chosen entry, which is a
 * tapped row or a button without sub-entries. For type 0 it sends the entry's command id as a
 * message to the stored address over the shared XMPP connection, and for type 1 it opens the
 * command id as a web page. Each message carries the pa_uuid last given to setPa_uuid.
 */
package com.evrerel.ercs.publicaccounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.util.Log;

import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.smackx.XMPPLoginConfig;
import com.bellarix.PublicAccount.sdk.data.response.entity.MenuInfoEntity;

import java.util.LinkedList;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class PublicAccountsMenuView extends Button implements View.OnClickListener {

	private XMPPConnection connection;
	/**
	 * Sub-entries of the root entry, taken from getSubMenuList; popup row i maps to index i, and
	 * onClick reads those same indexes back.
	 */
	LinkedList<MenuInfoEntity.menu> mMenuList = null;
	/**
	 * True only when mMenuList held at least one element at the last doInit; it decides whether a
	 * button click opens the popup or acts on mRootMenu directly.
	 */
	boolean mHasSubMenu = false;

	/**
	 * Created only in the sub-entry branch of doInit, so it stays null for a button without
	 * sub-entries.
	 */
	PopupWindow mWindow;
	View popupwindow;

	TextView mFirstMenu = null;
	TextView mSecondMenu = null;
	TextView mThirdMenu = null;
	TextView mFourthMenu = null;
	TextView mFifthMenu = null;

	/**
	 * Entry passed to setData; it gives the button text and the direct action when there are no
	 * sub-entries.
	 */
	MenuInfoEntity.menu mRootMenu = null;
	// context
	Context mCtx;

	/**
	 * Destination address for command messages, set by setData and empty until then.
	 */
	String mSIP_URI = "";
	private String pa_uuid;

	public PublicAccountsMenuView(Context context) {
		this(context, null);
	}

	public PublicAccountsMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PublicAccountsMenuView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		mCtx = context;

	}

	// 设置数据后初始化菜单
	private void doInit() {

		// A null or empty sub-list builds no popup, and the button then acts on the root entry
		// itself.
		if (null != mMenuList && mMenuList.size() > 0) {

			mHasSubMenu = true;

			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popupwindow = inflater.inflate(
					R.layout.public_accounts_menu_list_layout, null, false);
			mFirstMenu = (TextView) popupwindow
					.findViewById(R.id.first_menu_item);
			mSecondMenu = (TextView) popupwindow
					.findViewById(R.id.second_menu_item);
			mThirdMenu = (TextView) popupwindow
					.findViewById(R.id.third_menu_item);
			mFourthMenu = (TextView) popupwindow
					.findViewById(R.id.fource_menu_item);
			mFifthMenu = (TextView) popupwindow
					.findViewById(R.id.fifth_menu_item);

			// 布置子菜单
			int count = mMenuList.size();
			// Each case shows rows 1 to count, sets their titles from list indexes 0 to count-1
			// and routes their clicks to onClick. Rows 2 to 5 are revealed through their wrapper
			// layouts, row 1 through the text view itself. Example: 3 sub-entries show the first,
			// second and third rows, titled from indexes 0, 1 and 2. A count above five falls to
			// default and makes no row visible.
			switch (count) {
			case 1:
				mFirstMenu.setVisibility(View.VISIBLE);

				mFirstMenu.setOnClickListener(this);
				mFirstMenu.setText(mMenuList.get(0).getTitle());

				break;
			case 2:
				mFirstMenu.setVisibility(View.VISIBLE);
				mFirstMenu.setOnClickListener(this);
				mFirstMenu.setText(mMenuList.get(0).getTitle());

				popupwindow.findViewById(R.id.second_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mSecondMenu.setOnClickListener(this);
				mSecondMenu.setText(mMenuList.get(1).getTitle());

				break;
			case 3:
				mFirstMenu.setVisibility(View.VISIBLE);
				mFirstMenu.setOnClickListener(this);
				mFirstMenu.setText(mMenuList.get(0).getTitle());

				popupwindow.findViewById(R.id.second_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mSecondMenu.setOnClickListener(this);
				mSecondMenu.setText(mMenuList.get(1).getTitle());

				popupwindow.findViewById(R.id.third_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mThirdMenu.setOnClickListener(this);
				mThirdMenu.setText(mMenuList.get(2).getTitle());

				break;
			case 4:
				mFirstMenu.setVisibility(View.VISIBLE);
				mFirstMenu.setOnClickListener(this);
				mFirstMenu.setText(mMenuList.get(0).getTitle());

				popupwindow.findViewById(R.id.second_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mSecondMenu.setOnClickListener(this);
				mSecondMenu.setText(mMenuList.get(1).getTitle());

				popupwindow.findViewById(R.id.third_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mThirdMenu.setOnClickListener(this);
				mThirdMenu.setText(mMenuList.get(2).getTitle());

				popupwindow.findViewById(R.id.fource_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mFourthMenu.setOnClickListener(this);
				mFourthMenu.setText(mMenuList.get(3).getTitle());
				break;
			case 5:
				mFirstMenu.setVisibility(View.VISIBLE);
				mFirstMenu.setOnClickListener(this);
				mFirstMenu.setText(mMenuList.get(0).getTitle());

				popupwindow.findViewById(R.id.second_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mSecondMenu.setOnClickListener(this);
				mSecondMenu.setText(mMenuList.get(1).getTitle());

				popupwindow.findViewById(R.id.third_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mThirdMenu.setOnClickListener(this);
				mThirdMenu.setText(mMenuList.get(2).getTitle());

				popupwindow.findViewById(R.id.fource_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mFourthMenu.setOnClickListener(this);
				mFourthMenu.setText(mMenuList.get(3).getTitle());
				// 5
				popupwindow.findViewById(R.id.fifth_menu_item_ll)
						.setVisibility(View.VISIBLE);
				mFifthMenu.setOnClickListener(this);
				mFifthMenu.setText(mMenuList.get(4).getTitle());
				break;
			default:
				break;
			}

			// The 200 by 500 size is only a starting value, because onClick sets the width and
			// height from the button before each show; the last argument makes the popup
			// focusable.
			mWindow = new PopupWindow(popupwindow, 200, 500, true);
			mWindow.setBackgroundDrawable(new BitmapDrawable());

		} else {
			mHasSubMenu = false;
		}

		// Registered in both branches so the button's own clicks reach onClick, where its id falls
		// to the default branch.
		this.setOnClickListener(this);
	}

	/**
	 * Clicks do nothing until this runs, because doInit sets the click listener. Calling it again
	 * rebuilds the popup from the new entry.
	 */
	public void setData(MenuInfoEntity.menu m, String sip_uri) {

		mSIP_URI = sip_uri;

		String title = m.getTitle();
		this.setText(title);

		mMenuList = m.getSubMenuList();
		mRootMenu = m;

		doInit();

	}

	/**
	 * 点击的时候，这里有三类事件出现：
	 * 1.只是一个单品
	 * 2.有子菜单 
	 * 3.点击子菜单
	 */

	@Override
	public void onClick(View view) {

		// Row ids select an index into mMenuList, and any other id, including this button's,
		// reaches default. Each row closes the popup before acting, and an entry whose type is
		// neither 0 nor 1 does nothing.
		switch (view.getId()) {
		case R.id.first_menu_item:
			mWindow.dismiss();

			MenuInfoEntity.menu m = mMenuList.get(0);
			if (m.getType() == 0) {

				sendSIPMessage(m.getCommandid());

			} else if (m.getType() == 1) {
				// url
				onGotoWeb(m.getCommandid(), m.getTitle());
			}

			break;
		case R.id.second_menu_item:
			mWindow.dismiss();

			m = mMenuList.get(1);
			if (m.getType() == 0) {

				sendSIPMessage(m.getCommandid());

			} else if (m.getType() == 1) {
				// url
				onGotoWeb(m.getCommandid(), m.getTitle());
			}

			break;
		case R.id.third_menu_item:
			mWindow.dismiss();

			m = mMenuList.get(2);
			if (m.getType() == 0) {

				sendSIPMessage(m.getCommandid());

			} else if (m.getType() == 1) {
				// url
				onGotoWeb(m.getCommandid(), m.getTitle());
			}

			break;
		case R.id.fource_menu_item:
			mWindow.dismiss();

			m = mMenuList.get(3);
			if (m.getType() == 0) {

				sendSIPMessage(m.getCommandid());

			} else if (m.getType() == 1) {
				// url
				onGotoWeb(m.getCommandid(), m.getTitle());
			}

			break;
		case R.id.fifth_menu_item:
			mWindow.dismiss();

			m = mMenuList.get(4);
			if (m.getType() == 0) {

				sendSIPMessage(m.getCommandid());

			} else if (m.getType() == 1) {
				// url
				onGotoWeb(m.getCommandid(), m.getTitle());
			}

			break;
		default:

			// 这里子菜单<=5
			if (mHasSubMenu) {
				// A second tap on the button closes an open popup instead of showing it again.
				if (mWindow.isShowing()) {
					mWindow.dismiss();
				} else {
					mWindow.setWidth(this.getWidth());// 这里的宽度要与按钮一致
					// The height is one button height per sub-entry: a 48-pixel button with 4
					// sub-entries gives a 192-pixel popup, shown directly below the button.
					mWindow.setHeight(this.getHeight() * mMenuList.size());
					mWindow.showAsDropDown(this);
				}
			} else {

				// 直接处理指令或者是url
				// sip desktop
				if (mRootMenu.getType() == 0) {

					sendSIPMessage(mRootMenu.getCommandid());

				} else if (mRootMenu.getType() == 1) {
					// url
					onGotoWeb(mRootMenu.getCommandid(), mRootMenu.getTitle());
				}

			}
			break;
		}

	}

	/**
	 * Passes the command id as the url extra and the entry title as the title extra. mCtx is cast
	 * to Activity for the slide transition, so this view has to be created with an Activity
	 * context.
	 */
	private void onGotoWeb(String url, String title) {
		Intent i = new Intent();
		i.setClass(getContext(), PublicAccountsWebActivity.class);
		i.putExtra("url", url);
		i.putExtra("title", title);
		mCtx.startActivity(i);

		((Activity) mCtx).overridePendingTransition(R.anim.abc_slide_in_right,
				R.anim.abc_slider_out_left);
	}

	/**
	 * 发送sip 指令
	 */

	private void sendSIPMessage(String msg) {
		// The sender is the own account name joined to the XMPP service name with "@", and the
		// receiver is the address from setData.
		String from = ProfileDO.getInstance().imacct + "@"
				+ XMPPLoginConfig.getInstance().getXmppServiceName();
		String to = mSIP_URI;

		Message message = PublicMsgUtil.buildPublicMessage(from, to,
				10, msg, this.pa_uuid);
		// With no connected connection the command is dropped and nothing is reported to the
		// caller. If sending throws, the error is logged and a short notice is shown.
		connection = XmppConnectionManager.getInstance().getConnection();
		if (connection != null && connection.isConnected()) {

			try {
				connection.sendPacket(message);
			} catch (Exception pe) {
				Log.e("PublicAccountsMenuView", "sendPacket failed", pe);
				Toast.makeText(mCtx, "Command could not be sent", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * sendSIPMessage puts this value into every message, and nothing in this class sets it, so it
	 * has to be set before a command is sent.
	 */
	public void setPa_uuid(String pa_uuid) {
		this.pa_uuid = pa_uuid;
	}

	public String getPa_uuid() {
		return pa_uuid;
	}

}
