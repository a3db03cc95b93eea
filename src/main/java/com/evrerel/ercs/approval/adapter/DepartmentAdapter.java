/*
 * Flattens a tree of Node objects into an expandable list of sections, departments and people.
 * addNode walks the tree depth-first into mListCache, and filterNode rebuilds the visible list
 * mList from it, skipping the root and every node whose isParentCollapsed() is true.
 * setExpandLevel sets each node's expanded flag by level, keeping a deeper branch open when any
 * descendant is checked. expandOrCollapse toggles a single branch, and both end with filterNode
 * and a redraw. getView draws leaves as contact rows, non-leaf nodes at level 1 or below as
 * section headers, and deeper non-leaf nodes as department rows. Clicks hand the node's contact to
 * the SelectCallBack.
 */
package com.evrerel.ercs.approval.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.approval.activity.SelectApproverActivity;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.bean.Node;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的部门
 */
public class DepartmentAdapter extends ContactBaseAdapter {

    // 私有常量。指定每个叶子宽度
    private static final int LEAF_WIDTH = 12;
    /**
     * When true, leaf rows show the contact's email, and a collected contact does not swap its
     * position text for the organization name.
     */
    private boolean isFromMail = false;
    // 源数据缓存
    private List<Node> mListCache = new ArrayList<Node>();
    // 过滤后需要实际展示的数据集合
    private List<Node> mList = new ArrayList<Node>();
    /**
     * Protected, so subclasses can reach the context used for resources and avatars.
     */
    protected Context context;
    private LayoutInflater layoutInflater;
    private SelectApproverActivity.SelectCallBack callback;
    private HashMap<String, ContactInfo> mResultMap = null;

    // 展开与闭合时的默认图标
    private int expandedIcon = R.drawable.public_arrow_up;
    /**
     * Either icon may be set to -1 through setExpandedCollapsedIcon, in which case getView leaves
     * the arrow image untouched.
     */
    private int collapsedIcon = R.drawable.public_arrow_down;
    private MyLogger logger = MyLogger.getLogger("DetailPageActivity");  //log 工具

    /**
     * Builds the flattened tree from rootNode, then applies the expand rules for level 1.
     */
    public DepartmentAdapter(Context context, Node rootNode, SelectApproverActivity.SelectCallBack callBack) {
        super();
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callBack;
        // The tree must be loaded into mListCache before setExpandLevel, because setExpandLevel
        // only iterates that cache.
        addNode(rootNode);
        // 根节点默认展开一层
        setExpandLevel(1);
    }


    /**
     * Leaves both lists empty, so getCount returns 0 until setNode or setCollapseNode supplies a
     * tree.
     */
    public DepartmentAdapter(Context context, HashMap<String, ContactInfo> mResultMap,
                             SelectApproverActivity.SelectCallBack callBack, boolean isFromMail) {
        super();
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.callback = callBack;
        this.mResultMap = mResultMap;
        this.isFromMail = isFromMail;
    }

    /**
     * 设置是否为邮箱模式
     *
     * @param isFromMail
     */
    public void setIsFromMail(boolean isFromMail) {
        this.isFromMail = isFromMail;
    }

    /**
     * Rebuilds from a new root but keeps every node's own expanded flag, since filterNode only
     * reads the flags. Compare setCollapseNode, which resets the flags by level.
     */
    public void setNode(Node node) {
        // Both lists are cleared so nodes of the previous tree do not remain next to the new ones.
        mList.clear();
        mListCache.clear();
        addNode(node);
        filterNode();
        notifyDataSetChanged();
    }


    /**
     * Like setNode, but re-applies the level-based expand rules, and setExpandLevel then filters
     * and redraws.
     */
    public void setCollapseNode(Node node, int level) {
        mList.clear();
        mListCache.clear();
        addNode(node);
        setExpandLevel(level);
    }


    /**
     * 加载所有数据
     *
     * @param node
     */
    private void addNode(Node node) {
        // Pre-order: each parent is added before its subtree. For example, root R with children A
        // (child a1) and B yields R, A, a1, B. The mList copy is temporary, because filterNode
        // clears and refills it.
        mList.add(node);
        mListCache.add(node);
        if (!node.isLeaf()) {
            for (int i = 0; i < node.getChildren().size(); i++) {
                addNode(node.getChildren().get(i));
            }
        }
    }

    private void filterNode() {
        // mList is rebuilt from scratch in mListCache order, so visible rows keep the tree order.
        mList.clear();
        for (int i = 0; i < mListCache.size(); i++) {
            Node n = mListCache.get(i);
            // 非根节点且父节点没有被闭合
            if (n.getParent() != null && !n.isParentCollapsed()) {
                mList.add(n);
            }
        }
    }


    /**
     * 设置点击展开与闭合的图标 -1表示不设置
     *
     */
    public void setExpandedCollapsedIcon(int expanded, int collapsed) {
        // Pass -1 for either value to keep getView from changing the arrow image for that state.
        this.expandedIcon = expanded;
        this.collapsedIcon = collapsed;
    }

    /**
     * 点击某项时展开或关闭分支
     *
     * @param position 点击的位置
     */
    public void expandOrCollapse(int position) {
        // The position indexes the visible list mList, not the full cache.
        Node n = mList.get(position);
        if (n != null) {
            // Leaves have nothing to toggle, so clicks on them change nothing here.
            if (!n.isLeaf()) {
                n.setExpanded(!n.isExpanded());
                // The list is filtered before the redraw so that getCount matches the new visible
                // rows.
                filterNode();
                // 重新绘制视图
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the expanded flag of every cached node, then filters and redraws. Unlike setNode, this
     * discards each node's earlier expanded state.
     */
    public void setExpandLevel(int level) {
        mList.clear();
        for (int i = 0; i < mListCache.size(); i++) {
            Node n = mListCache.get(i);
            // 设置小于指定level的节点为展开，其余的闭合
            if (n.getLevel() < level) {
                n.setExpanded(true);
            } else {
                n.setExpanded(false);
            }
            // From the given level down, a branch stays open only if a child or deeper descendant
            // is checked. For example, with level 1, level-0 nodes open, a level-2 department
            // holding a checked grandchild stays open, other deeper departments close, and every
            // leaf closes.
            if (n.getLevel() >= level) {
                if (!n.isLeaf()) {
                    if (checkChildrenSelected(n)) {
                        n.setExpanded(true);
                    } else {
                        n.setExpanded(false);
                    }
                } else {
                    n.setExpanded(false);
                }

            }

        }
        filterNode();
        notifyDataSetChanged();
    }

    /**
     * Depth-first search that returns true at the first checked child, or at the first non-leaf
     * child whose own subtree holds a checked node. A node with no children gives false.
     */
    private boolean checkChildrenSelected(Node parentNode) {
        boolean result = false;
        List<Node> children = parentNode.getChildren();
        for (Node child : children) {
            //如果子节点被选中
            if (child.isChecked()) {
                result = true;
                break;
            } else {
                //如果是非叶子结点
                if (!child.isLeaf() && checkChildrenSelected(child)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }


    /**
     * Returns the node at a visible position, using mList as getView does.
     */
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when none is recycled. Its ViewHolder is cached in the view tag.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.approval_department_list_item, null);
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
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Node node = mList.get(position);
        if (node != null) {
            // The contact may be null, so the email text and the avatar are each guarded.
            ContactInfo contactInfo = node.getContactInfo();
            // Leaf rows use contentLayout with the person icon, and every view they use is made
            // visible again because the row may be a recycled header or department row.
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
                if (isFromMail) {
                    holder.mailText.setVisibility(View.VISIBLE);
                    holder.mailText.setText(contactInfo != null ? contactInfo.email : "");
                } else {
                    holder.mailText.setVisibility(View.GONE);
                }

                //如果是收藏，显示单位名。注意区分邮箱界面显示邮件
                if (node.isCollect() && !isFromMail) {
                    holder.departmentText.setVisibility(View.GONE);
                    // For a collected contact outside mail mode, the position line shows the
                    // organization name, falling back to the node value when there is no contact.
                    holder.positionText.setText(contactInfo != null ? contactInfo.organizationName : node.getValue());
                } else {
                    holder.departmentText.setVisibility(View.GONE);
                }
                //设置头像
                if (contactInfo != null) {
                    contactInfo.showAvatar(holder.iconImage, context);
                }

                // The last node hides its divider.
                if (node.isLast()) {
                    holder.contentDivider.setVisibility(View.GONE);
                } else {
                    holder.contentDivider.setVisibility(View.VISIBLE);
                }
            } else {
                // Non-leaf nodes never show an email.
                holder.mailText.setVisibility(View.GONE);
                // Non-leaf nodes at level 1 or below become section headers. Deeper non-leaf nodes
                // become department rows with the organization icon.
                if (node.getLevel() <= 1) {
                    holder.contentLayout.setVisibility(View.GONE);
                    holder.titleLayout.setVisibility(View.VISIBLE);
                    // The common-contacts section keeps its plain name. Every other header gets
                    // the "我的部门·" prefix.
                    if (node.getText().equals(context.getString(R.string.commoncontacts))) {
                        holder.listTitle.setText(node.getText());
                    } else {
                        holder.listTitle.setText("我的部门·" + node.getText());
                    }
                    // The header's background colour and arrow both follow the node's expanded
                    // flag. An icon set to -1 is skipped.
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
                    // Department rows hide the person icon, department and position views, showing
                    // only the organization icon and the name.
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

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        // Only rows with a ViewHolder tag act. The clicked visible node's contact supplies both
        // the phone number and the contact passed to the callback.
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder != null) {
            callback.onSelected(mList.get(position).getContactInfo().tele, mList.get(position).getContactInfo());
        }
    }

    @Override
    public AdapterType getType() {
        return AdapterType.MY_DEPARTMENT;
    }

    /**
     * contentLayout holds contact and department rows, and titleLayout holds section headers.
     * getView shows exactly one of the two for every row.
     */
    public static class ViewHolder {
        ImageView iconImage;//图标
        ImageView iconOrgImage;//图标
        TextView nameText;//名称
        TextView positionText;//职位
        TextView mailText;//邮箱
        TextView departmentText;//部门
        TextView listTitle;//列表标题
        ImageView expandImage;//展开收起图标
        RelativeLayout contentLayout;
        RelativeLayout titleLayout;
        View contentDivider;//分割线
    }

}
