/*
 * Adapts a tree of Node objects into a flat, expandable contact-picker list with a checkbox on
 * each contact. addNode flattens the whole tree once, in pre-order, into mListCache. mList holds
 * the subset currently shown and is rebuilt by filterNode whenever expansion changes; getView and
 * onItemClick index into it. Leaf nodes render as selectable contact rows, while inner nodes
 * render as group headers toggled by expandOrCollapse. Selection changes are not stored here but
 * forwarded to the SelectCallBack, which decides the outcome and asks for a redraw.
 */
package com.evrerel.ercs.contact.adapter.selectcontact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.adapter.base.SelectResultType;
import com.evrerel.ercs.contact.bean.Node;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectContactMyDepartmentAdapter extends ContactBaseAdapter {

	private static final int LEAF_WIDTH = 12;

	/**
	 * Nodes currently visible, in tree order; positions given to getView, getItem and onItemClick
	 * index this list, so each rebuild below is followed by notifyDataSetChanged.
	 */
	private List<Node> mList;

	/**
	 * Every node of the current tree in pre-order, including the root and collapsed branches;
	 * filterNode draws from this list.
	 */
	private List<Node> mListCache;

	protected Context context;

	private LayoutInflater layoutInflater;

	/**
	 * Selection keyed by contact tele; when null, getView leaves a recycled row's checkbox state
	 * as it was.
	 */
	private HashMap<String, ContactInfo> mResultMap = null;

	/**
	 * Drawable ids for the group-title arrow; a value of -1 makes getView keep whatever image the
	 * view already has.
	 */
	private int expandedIcon;

	private int collapsedIcon;

	private SelectContactTreeActivity.SelectCallBack callback;

	private MyLogger logger = MyLogger.getLogger("DetailPageActivity");

	private boolean isFromMail = false;

	/**
	 * Builds the flattened tree at once and shows it expanded to level 1, opening deeper branches
	 * only where they hold a checked contact.
	 */
	public SelectContactMyDepartmentAdapter(Context context, Node rootNode, SelectContactTreeActivity.SelectCallBack callback) {
		mList = new ArrayList<Node>();
		mListCache = new ArrayList<Node>();
		expandedIcon = R.drawable.public_arrow_up;
		collapsedIcon = R.drawable.public_arrow_down;
		this.context = context;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;
		addNode(rootNode);
		setExpandLevel(1);
	}

	/**
	 * Leaves both node lists empty, so nothing is shown until setNode or setCollapseNode supplies
	 * a tree.
	 */
	public SelectContactMyDepartmentAdapter(Context context, HashMap<String, ContactInfo> map, SelectContactTreeActivity.SelectCallBack callback, boolean isFromMail) {
		mList = new ArrayList<Node>();
		mListCache = new ArrayList<Node>();
		expandedIcon = R.drawable.public_arrow_up;
		collapsedIcon = R.drawable.public_arrow_down;
		this.context = context;
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.callback = callback;
		this.mResultMap = map;
		this.isFromMail = isFromMail;
	}

	public void setIsFromMail(boolean isFromMail){
		this.isFromMail = isFromMail;
	}

	/**
	 * Replaces the tree but keeps each node's own expanded flags, unlike setCollapseNode, which
	 * recomputes them from a level.
	 */
	public void setNode(Node rootNode) {
		mList.clear();
		mListCache.clear();
		addNode(rootNode);
		filterNode();
		notifyDataSetChanged();
	}

	public void setCollapseNode(Node rootNode, int level) {
		mList.clear();
		mListCache.clear();
		addNode(rootNode);
		setExpandLevel(level);
	}

	/**
	 * Depth-first, parent before children, so each node is followed by its whole subtree and
	 * filterNode keeps children directly under their parent. Example: root R with children A
	 * (holding a1) and B gives R, A, a1, B.
	 */
	private void addNode(Node node) {
		mList.add(node);
		mListCache.add(node);
		if (!node.isLeaf()) {
			int count = node.getChildren().size();
			for (int i = 0; i < count; i++) {
				addNode(node.getChildren().get(i));
			}
		}
	}

	/**
	 * Keeps cached nodes whose parent is not collapsed, in cache order. A node with no parent,
	 * such as the root, is never shown, so the first visible rows are the root's children.
	 */
	private void filterNode() {
		mList.clear();
		for (int i = 0; i < mListCache.size(); i++) {
			Node n = mListCache.get(i);
			if (n.getParent() != null) {
				if (!n.isParentCollapsed()) {
					mList.add(n);
				}
			}
		}
	}

	public void setExpandedCollapsedIcon(int expanded, int collapsed) {
		expandedIcon = expanded;
		collapsedIcon = collapsed;
	}

	/**
	 * Flips one group's expanded flag and rebuilds the visible list; clicks on leaf positions
	 * change nothing. The position must be valid for mList, otherwise get throws.
	 */
	public void expandOrCollapse(int position) {
		Node n = mList.get(position);
		if (n != null) {
			if (!n.isLeaf()) {
				n.setExpanded(!n.isExpanded());
				filterNode();
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Nodes shallower than level are expanded; nodes at level or deeper are expanded only when
	 * they are groups with a checked descendant, so a preselected contact stays visible. Example:
	 * with level 1, a level-0 node opens, and a level-2 group opens only if some child at any
	 * depth is checked.
	 */
	public void setExpandLevel(int level) {
		mList.clear();
		for (int i = 0; i < mListCache.size(); i++) {
			Node n = mListCache.get(i);
			if (n.getLevel() < level) {
				n.setExpanded(true);
			} else {
				n.setExpanded(false);
			}
			if (n.getLevel() >= level) {
				if (!n.isLeaf() && checkChildrenSelected(n)) {
					n.setExpanded(true);
				} else {
					n.setExpanded(false);
				}

			}
		}
		filterNode();
		notifyDataSetChanged();
	}

	/**
	 * Recursive depth-first search that returns true on the first checked descendant at any depth;
	 * a node with no children yields false.
	 */
	private boolean checkChildrenSelected(Node node){
		List<Node> children = node.getChildren();
		for(Node child : children){
			if(child.isChecked()){
				return true;
			}
			if(!child.isLeaf() && checkChildrenSelected(child)){
				return true;
			}
		}
		return false;
	}
	public Node getSelectedNode(int position) {
		Node n = mList.get(position);
		return n;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Row-click counterpart of tapping the checkbox, deciding from the box's state before the
	 * change; callback is used without a null check. Deselect unchecks first and then tells the
	 * callback. Select asks the callback first, then checks the box on SUCCESS or CONTAIN and
	 * leaves it unchecked on MAX_NUM or any other result. Rows whose tele the callback disables
	 * ignore the click.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position) {
		ViewHolder holder = (ViewHolder) v.getTag();
		if (holder != null) {
			String tele = mList.get(position).getContactInfo().tele;
			if (callback.isCheckBoxEnable(tele)) {
				if (holder.checkBox.isChecked()) {
					holder.checkBox.setChecked(false);
					SelectResultType type = callback.onUndoSelected(mList.get(position).getContactInfo().tele);
					if(type == SelectResultType.SUCCESS) {
						callback.refreshView();
					}
				} else {
					SelectResultType result = callback.onSelected(mList.get(position).getContactInfo().tele, mList.get(position).getContactInfo());
					if (result != SelectResultType.SUCCESS) {
						if (result == SelectResultType.CONTAIN) {
							holder.checkBox.setChecked(true);
						} else if (result == SelectResultType.MAX_NUM) {
							holder.checkBox.setChecked(false);
						}
					} else {
						holder.checkBox.setChecked(true);
					}

				}
				callback.refreshView();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.search_contact_my_org_listitem, null);
			holder = new ViewHolder();
			holder.iconImage = (ImageView) convertView.findViewById(R.id.contact_icon_image);
			holder.iconOrgImage = (ImageView) convertView.findViewById(R.id.org_icon_image);
			holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
			holder.positionText = (TextView) convertView.findViewById(R.id.position_text);
			holder.mailText = (TextView) convertView.findViewById(R.id.mail_text);
			holder.departmentText = (TextView) convertView.findViewById(R.id.department_text);
			holder.listTitle = (TextView) convertView.findViewById(R.id.list_title);
			holder.expandImage = (ImageView) convertView.findViewById(R.id.expand_image);
			holder.contentLayout = (RelativeLayout) convertView.findViewById(R.id.item_content_layout);
			holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.item_title_layout);
			holder.contentDivider = convertView.findViewById(R.id.content_divider);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.select_check);
			// One listener per inflated view; it reads the contact from the checkbox tag set in
			// getView, so a recycled row acts on the contact it currently shows. A CheckBox has
			// already toggled when onClick runs, so isChecked is the new state, and a MAX_NUM
			// answer undoes the tick.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactInfo contact = (ContactInfo) v.getTag();
					if(contact != null) {
						logger.d(contact.tele);
						if(callback != null) {
							if(((CheckBox) v).isChecked()) {
								SelectResultType result = callback.onSelected(contact.tele, contact);
								if(result == SelectResultType.MAX_NUM) {
									((CheckBox) v).setChecked(false);
								}
							}else {
								callback.onUndoSelected(contact.tele);
							}
							callback.refreshView();
						}
					}
				}
			});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Node node = mList.get(position);
		if (node != null) {
			ContactInfo contactInfo = node.getContactInfo();
			// Leaf nodes are contact rows; inner nodes are either section titles or nested group
			// rows.
			if (node.isLeaf()) {
				holder.contentLayout.setVisibility(View.VISIBLE);
				holder.titleLayout.setVisibility(View.GONE);
				holder.nameText.setVisibility(View.VISIBLE);
				holder.nameText.setText(node.getText());
				holder.iconImage.setVisibility(View.VISIBLE);
				holder.iconOrgImage.setVisibility(View.GONE);
				holder.departmentText.setVisibility(View.VISIBLE);
				holder.positionText.setVisibility(View.VISIBLE);

				holder.positionText.setText(node.getValue());
				if(isFromMail){
					holder.mailText.setVisibility(View.VISIBLE);
					holder.mailText.setText(contactInfo != null ? contactInfo.email : "");
				}else{
					holder.mailText.setVisibility(View.GONE);
				}

				// Both branches hide the department line. For collected contacts outside mail
				// mode, the position line shows the organization name instead of the node value.
				if (node.isCollect() && !isFromMail) {
					holder.departmentText.setVisibility(View.GONE);
					holder.positionText.setText(contactInfo != null ? contactInfo.organizationName : node.getValue());
				} else {
					holder.departmentText.setVisibility(View.GONE);
				}
				if(contactInfo != null) {
					contactInfo.showAvatar(holder.iconImage, context);
				}

				if (node.isLast()) {
					holder.contentDivider.setVisibility(View.GONE);
				} else {
					holder.contentDivider.setVisibility(View.VISIBLE);
				}
				holder.checkBox.setVisibility(View.VISIBLE);
				// A disabled contact gets a non-clickable checkbox with the disabled drawable, and
				// its checked state is not taken from mResultMap.
				if(!callback.isCheckBoxEnable(contactInfo.tele)){
					holder.checkBox.setClickable(false);
					holder.checkBox.setButtonDrawable(R.drawable.public_btn_check_disable);
				}else {
					holder.checkBox.setClickable(true);
					holder.checkBox.setButtonDrawable(R.drawable.public_btn_check_blue);

					if (this.mResultMap != null) {
						if (this.mResultMap.containsKey(contactInfo.tele)) {
							holder.checkBox.setChecked(true);
						} else {
							holder.checkBox.setChecked(false);
						}
					}
				}
				// The checkbox listener reads this tag, and it is set on every bind, so recycling
				// leaves no stale contact behind.
				holder.checkBox.setTag(contactInfo);
			} else {
				holder.mailText.setVisibility(View.GONE);
				holder.checkBox.setVisibility(View.GONE);
				// Groups at level 1 or less render as a section title whose background and arrow
				// show the expanded state. Deeper groups render like a contact row, with the
				// organization icon and no checkbox.
				if (node.getLevel() <= 1) {
					holder.contentLayout.setVisibility(View.GONE);
					holder.titleLayout.setVisibility(View.VISIBLE);
					// The common-contacts group shows its plain name; any other top-level group
					// gets a fixed prefix before its name.
					if(node.getText().equals(context.getString(R.string.commoncontacts))){
						holder.listTitle.setText(node.getText());
					} else {
						holder.listTitle.setText("我的部门·" + node.getText());
					}
					if (node.isExpanded()) {
						holder.titleLayout.setBackgroundResource(R.color.bgcor2);
						if (expandedIcon != -1) {
							holder.expandImage.setImageResource(expandedIcon);
						}
					} else {
						holder.titleLayout.setBackgroundResource(R.color.bgcor1);
						if (collapsedIcon != -1) {
							holder.expandImage.setImageResource(collapsedIcon);
						}
					}
				} else {
					holder.contentLayout.setVisibility(View.VISIBLE);
					holder.titleLayout.setVisibility(View.GONE);
					holder.iconOrgImage.setVisibility(View.VISIBLE);
					holder.iconImage.setVisibility(View.GONE);
					holder.departmentText.setVisibility(View.GONE);
					holder.positionText.setVisibility(View.GONE);
					holder.nameText.setText(node.getText());
					if (node.isLast()) {
						holder.contentDivider.setVisibility(View.GONE);
					} else {
						holder.contentDivider.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		return convertView;
	}

	public static class ViewHolder {
		RelativeLayout contentLayout;
		RelativeLayout titleLayout;
		View contentDivider;
		ImageView iconImage;
		ImageView iconOrgImage;
		TextView nameText;
		TextView positionText;
		TextView departmentText;
		TextView listTitle;
		CheckBox checkBox;
		ImageView expandImage;
		TextView mailText;
	}

	@Override
	public AdapterType getType(){
		return AdapterType.MY_DEPARTMENT;
	}



}
