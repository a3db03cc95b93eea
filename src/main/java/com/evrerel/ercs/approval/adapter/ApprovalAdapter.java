/*
 * Binds approval messages to list rows and sends approve or reject decisions to the server.
 * getView builds each row's text from an ApprovalMessage and uses the approve status to choose
 * between the pending layout, with buttons and a reason box, and the decided layout, with a result
 * icon. Typed reasons are kept by row position in editorValue so recycled rows show the right
 * text. A button press reads that reason and starts an UpdateApprovalTask. On a successful reply
 * the decision is recorded through ApprovalManager and the detail screen opens, with
 * currentLeaveId and currentAdvice carrying the pressed row's values through that chain.
 */
package com.evrerel.ercs.approval.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.approval.ApprovalManager;
import com.evrerel.ercs.approval.ApprovalMessage;
import com.evrerel.ercs.approval.activity.ApprovalDetailActivity;
import com.evrerel.ercs.approval.asynctask.UpdateApprovalTask;
import com.evrerel.ercs.approval.callback.ApprovalCallback;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.Utility;
import com.evrerel.ercs.util.http.URLHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApprovalAdapter extends BaseAdapter {
	/**
	 * These codes serve as a message's approve status, as the title marker written after this user
	 * decides, and as the status sent to the server.
	 */
	private static final String AGREE = "1";
	private static final String DISAGREE = "2";
	private static final String WAIT_APPROVAL = "0";
	/**
	 * Maps row position to the reason typed in that row; an entry is removed when its text becomes
	 * empty, so a missing key means no reason.
	 */
	public Map<Integer, String> editorValue = new HashMap<Integer, String>();// 编辑框
	private Context mContext;
	List<ApprovalMessage> mList;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat sdf_simple = new SimpleDateFormat("MM月dd日");

	/**
	 * Hold the row being decided between a button press and the server reply; updateAgree and
	 * updateDisagree read them.
	 */
	private String currentAdvice = "";
	private String currentLeaveId = "";

	public ApprovalAdapter(Context context, List<ApprovalMessage> list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Views are looked up once per inflated row and cached in a ViewHolder stored as the
		// view's tag, so recycled rows skip findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			convertView = mInflater.inflate(R.layout.approval_message_item, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.tv_msg_incoming);
			viewHolder.createTime = (TextView) convertView.findViewById(R.id.im_item_date_other);
			viewHolder.content = (TextView) convertView.findViewById(R.id.tv_msg_content);
			viewHolder.btnDisagree = (ImageView) convertView.findViewById(R.id.btn_disagree);
			viewHolder.btnAgree = (ImageView) convertView.findViewById(R.id.btn_agree);
			viewHolder.iconAgree = (ImageView) convertView.findViewById(R.id.icon_agree);
			viewHolder.iconDisagree = (ImageView) convertView.findViewById(R.id.icon_disagree);
			viewHolder.etReason = (EditText) convertView.findViewById(R.id.ed_approval_reason);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The tags must be set before the setText calls below. setText fires the watchers already
		// attached to a recycled EditText, and they read this tag, so a stale tag would file the
		// text under the row's previous position.
		viewHolder.etReason.setTag(position);
		viewHolder.btnAgree.setTag(position);
		viewHolder.btnDisagree.setTag(position);

		/** 判断对应的下标是否有输入框的值，防止listview复用view后数据错乱 **/
		String value = editorValue.get(position);
		// Setting the text even when it is empty clears whatever the recycled view showed for its
		// former row.
		if (!TextUtils.isEmpty(value)) {
			viewHolder.etReason.setText(value);
		} else {
			viewHolder.etReason.setText("");
		}
		/** 输入监听 **/
		class MyTextWatcher implements TextWatcher {
			private ViewHolder mHolder;

			public MyTextWatcher(ViewHolder holder) {
				mHolder = holder;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !"".equals(s.toString())) {
					/** 当编辑框的值改变后，实时的把值保存到map中 **/
					Integer position = (Integer) mHolder.etReason.getTag();
					editorValue.put(position, s.toString());
				} else {
					editorValue.remove(mHolder.etReason.getTag());
				}
			}
		}
		viewHolder.etReason.addTextChangedListener(new MyTextWatcher(viewHolder));
		final ApprovalMessage item = (ApprovalMessage) getItem(position);
		String contentTemp = "";
		String status = item.getApproveStatus();
		String applyName = item.getApplyName();
		String type = item.getLeaveType();
		String approveType = item.getApproveType();
		String approveName = item.getApproveName();
		String duration = item.getDuration();
		String startTime = item.getStartTime();
		String endTime = item.getEndTime();
		String leaveReason = item.getLeaveReason();
		String applyTime = item.getApplyTime();
		final String applyId = item.getApplyId();
		String approveAdvice = item.getApproveAdvice();

		String title = item.getTitle();

		String startDateTime = formatTime(startTime, sdf_simple, true);
		String endDateTime = formatTime(endTime, sdf_simple, true);
		String applyDateTime = formatTime(applyTime, sdf_simple, false);

		contentTemp += "请假类型：" + type + "\n";
		contentTemp += "请假天数：" + duration + "天";
		contentTemp += "(" + startDateTime;
		contentTemp += "至" + endDateTime + ")\n";
		contentTemp += "请假事由：" + leaveReason + "\n";
		contentTemp += "申请时间：" + applyDateTime + "\n";
		// Status 0 is a pending request that shows the agree and reject buttons and the reason
		// box; statuses 1 and 2 hide them and show the matching result icon.
		if (status.equals(WAIT_APPROVAL)) {
			contentTemp += "审批人：" + approveName;
			viewHolder.title.setText(applyName + "的" + approveType + "申请");
			viewHolder.btnAgree.setVisibility(View.VISIBLE);
			viewHolder.btnDisagree.setVisibility(View.VISIBLE);
			viewHolder.etReason.setVisibility(View.VISIBLE);
			viewHolder.content.setTextColor(mContext.getResources().getColor(R.color.cor8));
			viewHolder.iconAgree.setVisibility(View.GONE);
			viewHolder.iconDisagree.setVisibility(View.GONE);
		} else if (status.equals(AGREE)) {
			contentTemp += "审批人：" + approveName + "\n";
			if (!TextUtils.isEmpty(approveAdvice)) {
				contentTemp += "同意理由：" + approveAdvice;
			}
			viewHolder.title.setText(approveName + "同意了您的" + approveType + "申请");
			viewHolder.content.setTextColor(mContext.getResources().getColor(R.color.cor6));
			viewHolder.btnAgree.setVisibility(View.GONE);
			viewHolder.btnDisagree.setVisibility(View.GONE);
			viewHolder.etReason.setVisibility(View.GONE);
			viewHolder.iconAgree.setVisibility(View.VISIBLE);
			viewHolder.iconDisagree.setVisibility(View.GONE);
		} else if (status.equals(DISAGREE)) {
			contentTemp += "审批人：" + approveName + "\n";
			if (!TextUtils.isEmpty(approveAdvice)) {
				contentTemp += "拒绝理由：" + approveAdvice;
			}
			viewHolder.title.setText(approveName + "拒绝了您的" + approveType + "申请");
			viewHolder.content.setTextColor(mContext.getResources().getColor(R.color.cor6));
			viewHolder.btnAgree.setVisibility(View.GONE);
			viewHolder.btnDisagree.setVisibility(View.GONE);
			viewHolder.etReason.setVisibility(View.GONE);
			viewHolder.iconAgree.setVisibility(View.GONE);
			viewHolder.iconDisagree.setVisibility(View.VISIBLE);
		}

		// A title of 1 or 2, written by updateApproveTitle after this user decided, replaces the
		// heading set above with the reviewer's own wording.
		if (!TextUtils.isEmpty(title)) {
			if (title.equals(DISAGREE)) {
				title = "您拒绝了" + item.getApplyName() + "的" + approveType + "申请";
				viewHolder.title.setText(title);
			} else if (title.equals(AGREE)) {
				title = "您同意了" + item.getApplyName() + "的" + approveType + "申请";
				viewHolder.title.setText(title);
			}
		}
		viewHolder.content.setText(contentTemp);
		String creatTime = formatTime(item.getCreatTime(), sdf, false);
		viewHolder.createTime.setText(creatTime);

		viewHolder.content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ApprovalDetailActivity.class);
				String account = RCSSharedPreferences.getString("account", "");
				account = CommonUtil.getPhoneNum(account);
				// The user counts as the applicant when the message's apply id equals the stored
				// account after CommonUtil.getPhoneNum; the detail page then opens in its
				// applicant form.
				if (applyId.equals(account)) {
					intent.putExtra("apply", true);
				}
				intent.putExtra("approveType", 0);
				intent.putExtra("leaveId", item.getLeaveId());
				mContext.startActivity(intent);
			}
		});
		viewHolder.btnAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recorded here because btnAgree and the later success handlers read the leave id
				// from this field, not from the item.
				currentLeaveId = item.getLeaveId();
				btnAgree(v);
			}
		});
		viewHolder.btnDisagree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentLeaveId = item.getLeaveId();
				btnDisagree(v);
			}
		});
		convertView.setTag(viewHolder);
		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		TextView createTime;
		TextView content;
		ImageView btnDisagree, btnAgree, iconAgree, iconDisagree;
		EditText etReason;
	}

	/**
	 * Parses time with the pattern yyyy-MM-dd HH:mm:ss through Utility.stringToLong, then
	 * reformats it with the given format; a null time gives an empty string. When flag is set,
	 * hour 9 appends the morning label, hour 14 appends the afternoon label and any other hour
	 * appends nothing. For example, a start time at 14:00 formatted with sdf_simple reads as month
	 * and day followed by 下午.
	 */
	private String formatTime(String time, SimpleDateFormat simpleDateFormat, boolean flag) {
		String result = "";
		String timeString = "";
		if (time != null) {
			long Temp = Utility.stringToLong(time, "yyyy-MM-dd HH:mm:ss");
			Date Date1 = new Date(Temp);
			if (flag) {
				Calendar cl = Calendar.getInstance();
				cl.setTime(Date1);
				int hours = cl.get(Calendar.HOUR_OF_DAY);
				if (hours == 9) {
					timeString += "上午";
				} else if (hours == 14) {
					timeString += "下午";
				}
			}
			result = simpleDateFormat.format(Date1) + timeString;
		}
		return result;
	}

	/**
	 * 处理审批同意或拒绝的回掉
	 * 
	 * @param result
	 *            请求后的响应
	 * @param isAgree
	 *            true同意，false拒绝
	 */
	private void dealUpdateResponse(String result, boolean isAgree) {
		MyLogger.getLogger().d("审批result=" + result);
		if (TextUtils.isEmpty(result)) {
			Toast.makeText(mContext, mContext.getResources().getString(R.string.hint_network_error), Toast.LENGTH_SHORT).show();
		} else {
			try {
				JSONObject jbg = new JSONObject(result);
				// getInt and getString throw JSONException when status or msg is absent, so a
				// reply without msg is only logged, even if its status is 1.
				int status = jbg.getInt("status");
				String msg = jbg.getString("msg");
				// Status 0 shows the server's msg as a toast, 1 records the decision locally, and
				// any other value is ignored.
				switch (status) {
				case 0:
					Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					if (isAgree) {
						updateAgree();
					} else
						updateDisagree();
					break;
				default:
					break;
				}

			} catch (JSONException e) {
				MyLogger.getLogger().e(e);
			}
		}
	}

	/** 同意审批 **/
	private void btnAgree(View v) {
		// The button's tag is its row position, the same key the text watcher used, so this
		// fetches the reason typed in that row.
		Object edTemp = editorValue.get(v.getTag());
		if (edTemp != null) {
			currentAdvice = edTemp.toString();
			// A non-empty reason is saved locally before the request is sent, whatever the server
			// later replies.
			ApprovalManager.getInstance(mContext).updateApproveAdvice(currentLeaveId, currentAdvice);
		} else {
			currentAdvice = "";
		}
		UpdateApprovalTask task = new UpdateApprovalTask(new ApprovalCallback() {
			// Captures the values at press time. If another row is pressed before this reply
			// arrives, they are restored into the shared fields before dealUpdateResponse uses
			// them.
			private final String leaveId = currentLeaveId;
			private final String advice = currentAdvice;

			@Override
			public void onUpdate(String result) {
				currentLeaveId = leaveId;
				currentAdvice = advice;
				dealUpdateResponse(result, true);
			}
		});
		// Sends the leave id, status code 1 and the reason to the UpdateApprovedLeaveServlet
		// request URL.
		task.setData(currentLeaveId, AGREE, currentAdvice);
		task.execute(URLHandler.getRequest("UpdateApprovedLeaveServlet"));
	}

	/** 拒绝审批 **/
	private void btnDisagree(View v) {
		// Same flow as btnAgree, with status code 2 and the reject success path.
		Object edTemp = editorValue.get(v.getTag());
		if (edTemp != null) {
			currentAdvice = edTemp.toString();
			ApprovalManager.getInstance(mContext).updateApproveAdvice(currentLeaveId, currentAdvice);
		} else {
			currentAdvice = "";
		}
		UpdateApprovalTask task = new UpdateApprovalTask(new ApprovalCallback() {

			private final String leaveId = currentLeaveId;
			private final String advice = currentAdvice;

			@Override
			public void onUpdate(String result) {
				currentLeaveId = leaveId;
				currentAdvice = advice;
				dealUpdateResponse(result, false);
			}
		});
		task.setData(currentLeaveId, DISAGREE, currentAdvice);
		task.execute(URLHandler.getRequest("UpdateApprovedLeaveServlet"));
	}

	/**
	 * Marks the title first so the row heading switches to the reviewer's wording. It then opens
	 * the detail page in its approved form with the advice and stores the new status, which hides
	 * the buttons on the next redraw.
	 */
	private void updateAgree() {
		ApprovalManager.getInstance(mContext).updateApproveTitle(currentLeaveId, AGREE);
		Intent intent = new Intent(mContext, ApprovalDetailActivity.class);
		intent.putExtra("approveType", 1);
		intent.putExtra("leaveId", currentLeaveId);
		intent.putExtra("approveAdvice", currentAdvice);
		mContext.startActivity(intent);
		ApprovalManager.getInstance(mContext).updateApproveStatus(currentLeaveId, AGREE);
	}

	/**
	 * Mirror of updateAgree for a rejection, using detail type 2 and status code 2.
	 */
	private void updateDisagree() {
		ApprovalManager.getInstance(mContext).updateApproveTitle(currentLeaveId, DISAGREE);
		Intent intent = new Intent(mContext, ApprovalDetailActivity.class);
		intent.putExtra("approveType", 2);
		intent.putExtra("leaveId", currentLeaveId);
		intent.putExtra("approveAdvice", currentAdvice);
		mContext.startActivity(intent);
		ApprovalManager.getInstance(mContext).updateApproveStatus(currentLeaveId, DISAGREE);
	}
}
