/*
 * Shows a contact tree as an expandable list with check boxes, for picking contacts one at a time
 * or several at once. mListCache holds every node in depth-first preorder and carries the checked
 * and expanded state. mList is the visible subset, which filterNode rebuilds from roots and from
 * nodes whose parent is not collapsed. Clicking a parent row toggles its expansion and refilters.
 * Clicking a leaf row or any check box changes checked state: single mode first clears every other
 * node, and multiple mode cascades to descendants and updates the parent from its siblings.
 * getSelectedNodes reads from the full cache, so checked nodes under collapsed parents are
 * included.
 */
package com.evrerel.ercs.contact.adapter.selectcontact;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.activity.SelectContactTreeActivity;
import com.evrerel.ercs.contact.adapter.base.AdapterType;
import com.evrerel.ercs.contact.adapter.base.ContactBaseAdapter;
import com.evrerel.ercs.contact.bean.Node;
import com.evrerel.ercs.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactTreeAdapter extends ContactBaseAdapter {
    protected Context context;
    private LayoutInflater layoutInflater;

    /**
     * Every node added through addNode, in preorder; it is never filtered, so selection and
     * expansion are read from here.
     */
    private List<Node> mListCache = new ArrayList<Node>();
    /**
     * Visible rows; getView and expandOrCollapse index this list, so it must be refiltered after
     * any change to expansion.
     */
    private List<Node> mList = new ArrayList<Node>();

    /**
     * Adapter-wide flag that getView resets on every row, so a value set from outside lasts only
     * until the next bind.
     */
    private boolean hasCheckBox = false;
    /**
     * Setting either icon to -1 leaves the expand image showing whatever the recycled row last
     * held.
     */
    private int expandedIcon = R.drawable.public_lager_all_arrow3;
    private int collapsedIcon = R.drawable.public_lager_all_arrow1;
    private int selectIcon = R.drawable.public_btn_check_blue;

    /**
     * isSingle picks one-at-a-time selection, mCheckParent enables checkFatherNode, and isSearch
     * switches leaf rows to highlighting mSearchKey.
     */
    private boolean isSingle = false;
    private boolean mCheckParent = true;
    private boolean isSearch = false;

    private String mSearchKey;
    //选择回调
    private SelectContactTreeActivity.SelectCallBack mSelectCallBack = null;

    /**
     * Without a callback, multi-select changes do not call refreshView.
     */
    public ContactTreeAdapter(Context context, Node rootNode, boolean isSingle, boolean
            checkParent, boolean isSearch, String mSearchKey) {
        this.context = context;
        this.isSingle = isSingle;
        mCheckParent = checkParent;
        this.isSearch = isSearch;
        this.mSearchKey = mSearchKey;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 添加初始化数据
        addNode(rootNode);
    }

    //带选择回调
    public ContactTreeAdapter(Context context, Node rootNode, boolean isSingle, boolean
            checkParent, boolean isSearch, String mSearchKey, SelectContactTreeActivity.SelectCallBack callback) {
        this.context = context;
        this.isSingle = isSingle;
        mCheckParent = checkParent;
        this.isSearch = isSearch;
        this.mSearchKey = mSearchKey;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSelectCallBack = callback;
        // 添加初始化数据
        addNode(rootNode);
    }

    /**
     * Updates the mode flags and appends the new tree to both lists. Nodes already present stay,
     * so call cleanData first to replace the tree; it also does not notify the list view.
     */
    public void setData(Node rootNode, boolean isSingle, boolean
            checkParent, boolean isSearch, String mSearchKey) {
        this.isSingle = isSingle;
        mCheckParent = checkParent;
        this.isSearch = isSearch;
        this.mSearchKey = mSearchKey;
        // 添加初始化数据
        addNode(rootNode);
    }

    /**
     * Empties both lists; the next setData starts from nothing.
     */
    public void cleanData(){
        mList.clear();
        mListCache.clear();
    }

    /**
     * Clears only the visible rows and keeps the cache, so the next filterNode or setExpandLevel
     * brings them back.
     */
    public void clearShowList() {
        if (mList != null) {
            mList.clear();
        }
    }

    public boolean isShowListEmpty() {
        if (mList == null || mList.size() <= 0)
            return true;
        return false;
    }

    /**
     * 递归遍历节点树，将所有节点加入列表
     */
    private void addNode(Node node) {
        // Preorder: for root R with children A (which has child A1) and B, both lists become R, A,
        // A1, B.
        mList.add(node);
        mListCache.add(node);
        if (!node.isLeaf()) {
            for (int i = 0; i < node.getChildren().size(); i++) {
                addNode(node.getChildren().get(i));
            }
        }
    }

    /**
     * Sets the node and, recursively, every descendant to the same state, so checking a group
     * checks all contacts beneath it.
     */
    private void checkMultiNode(Node node, boolean isChecked) {
        if (mSelectCallBack != null && node.isLeaf()) {
        }
        node.setChecked(isChecked);
        for (int i = 0; i < node.getChildren().size(); i++) {
            checkMultiNode(node.getChildren().get(i), isChecked);
        }
    }

    /**
     * Unchecks every node in the full cache, hidden ones included, before setting this node, so at
     * most one node is checked afterwards.
     */
    private void checkSingleNode(Node node, boolean isChecked) {
        for (Node n : mListCache) {
            if (n.isChecked()) {
                n.setChecked(false);
            }
        }
        node.setChecked(isChecked);
    }

    // 当多选的时候，判断父节点中的所有子节点，是不是都选中了，如果是，则设置父节点为Checked
    private void checkFatherNode(Node node) {
        // Updates only the direct parent, from its children's current states; grandparents are not
        // revisited here. With siblings A and B where B is unchecked, checking A leaves the parent
        // unchecked, and checking B as well checks it.
        if (mCheckParent && node.getParent() != null) {
            boolean parentCheck = true;
            // 检查兄弟节点是否都被选择，如果是，则设置父节点为选择，否则反。
            List<Node> brothers = node.getParent().getChildren();
            for (Node n : brothers) {
                if (!n.isChecked()) {
                    parentCheck = false;
                    break;
                }
            }
            node.getParent().setChecked(parentCheck);
        }
    }

    /**
     * Scans the full cache rather than the visible rows, so checked parent nodes appear alongside
     * leaves, in preorder.
     */
    public List<Node> getSelectedNodes() {
        List<Node> nodes = new ArrayList<Node>();
        for (int i = 0; i < mListCache.size(); i++) {
            Node n = mListCache.get(i);
            if (n.isChecked()) {
                nodes.add(n);
            }
        }
        return nodes;
    }

    /**
     * Roots always stay visible even when isParentCollapsed is true for them; the cache's preorder
     * is kept.
     */
    private void filterNode() {
        mList.clear();
        for (int i = 0; i < mListCache.size(); i++) {
            Node n = mListCache.get(i);
            // 对于相应的属性进行过滤
            if (!n.isParentCollapsed() || n.isRoot()) {
                mList.add(n);
            }

        }
    }

    public void setCheckBox(boolean hasCheckBox) {
        this.hasCheckBox = hasCheckBox;
    }

    public void setExpandedCollapsedIcon(int expandedIcon, int collapsedIcon) {
        this.expandedIcon = expandedIcon;
        this.collapsedIcon = collapsedIcon;
    }

    public void setSelectIcon(int icon) {
        this.selectIcon = icon;
    }

    /**
     * Roots (level 0) are expanded and level-1 nodes collapsed; then every non-leaf at level 1 or
     * deeper is expanded only when some descendant is checked, and leaves are marked collapsed.
     * The second rule overrides the first at level 1, so a level-1 group containing a checked
     * contact opens. It then refilters and redraws.
     */
    public void setExpandLevel(int level) {
        mList.clear();
        for (int i = 0; i < mListCache.size(); i++) {
            Node n = mListCache.get(i);
            if (n.getLevel() <= 1) {
                if (n.getLevel() == 0) {
                    n.setExpanded(true);
                } else {
                    n.setExpanded(false);
                }
            }
            if (n.getLevel() >= 1) {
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
     * Depth-first search that stops at the first checked node at any depth, so a checked
     * grandchild under an unchecked child returns true.
     */
    private boolean checkChildrenSelected(Node node) {
        List<Node> children = node.getChildren();
        boolean result = false;
        for (Node child : children) {
            if (child.isChecked()) {
                result = true;
                break;
            } else {
                if (!child.isLeaf() && checkChildrenSelected(child)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position) {
        expandOrCollapse(position);
    }

    public void expandOrCollapse(int position) {
        Node n = mList.get(position);
        if (n != null) {
            // Parent rows only toggle expansion; their checked state changes through the check box
            // or through checkFatherNode.
            if (!n.isLeaf()) {
                n.setExpanded(!n.isExpanded());
                filterNode();
                notifyDataSetChanged();
            } else {
                if (isSingle) {
                    // A leaf click inverts its checked state; in single mode every other node is
                    // cleared first, so clicking the checked leaf leaves nothing checked.
                    checkSingleNode(n, n.isChecked() ? false : true);
                } else {
                    // 多选时候的操作
                    checkMultiNode(n, n.isChecked() ? false : true);
                    checkFatherNode(n);
                    if(mSelectCallBack != null){
                        mSelectCallBack.refreshView();
                    }
                }
                // Checking a leaf does not change which rows are visible, so no refilter is needed
                // here.
                notifyDataSetChanged();
            }
        }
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
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.tree_listitem, null);
            holder = new ViewHolder();
            holder.selCheck = (CheckBox) convertView.findViewById(R.id.select_check);
            // Attached once per inflated box; the listener reads its node from the box tag, which
            // each bind resets, so a recycled row acts on the node it currently shows.
            holder.selCheck.setButtonDrawable(selectIcon);
            holder.selCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Node n = (Node) v.getTag();
                    if (isSingle) {
                        // The box has already toggled when onClick runs, so isChecked gives the
                        // new state.
                        checkSingleNode(n, ((CheckBox) v).isChecked());
                    } else {
                        checkMultiNode(n, ((CheckBox) v).isChecked());
                        checkFatherNode(n);
                        //多选调取回调
                        if(mSelectCallBack != null){
                            mSelectCallBack.refreshView();
                        }
                    }
                    notifyDataSetChanged();
                }
            });
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.positionText = (TextView) convertView.findViewById(R.id.position_text);
            holder.expandImage = (ImageView) convertView.findViewById(R.id.expandle_image_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Node node = mList.get(position);

        // Recomputes the parent's checked state from its siblings on every bind, so parent rows
        // reflect changes made since the last draw.
        checkFatherNode(node);
        if (node != null) {
            // For parent rows, the background and text colour chosen here are replaced below by
            // the expanded or collapsed colours.
            if (node.isLeaf()) {
                convertView.setBackgroundResource(R.color.bgcor1);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.cor5));
            } else {
                convertView.setBackgroundResource(R.color.bgcor4);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.cor3));
                if (node.isChecked()) {
                    holder.nameText.setTextColor(context.getResources().getColor(R.color.cor5));
                }
            }

            // This flips the adapter-wide hasCheckBox per row, so it must come before the
            // visibility check below. Single mode shows boxes only on isLeafNode rows.
            if (isSingle) {
                if (node.isLeafNode()) {
                    setCheckBox(true);
                } else {
                    setCheckBox(false);
                }
            } else {
                setCheckBox(true);
            }

            // Tags the box with the current node before setChecked, because the click listener
            // reads the node back from this tag.
            holder.selCheck.setTag(node);
            holder.selCheck.setChecked(node.isChecked());

            // Both the node's own hasCheckBox and the adapter flag must be true for the box to
            // show.
            if (node.hasCheckBox() && hasCheckBox) {
                holder.selCheck.setVisibility(View.VISIBLE);
            } else {
                holder.selCheck.setVisibility(View.GONE);
            }

            holder.nameText.setText(node.getText());

            if (node.isLeaf()) {
                holder.expandImage.setVisibility(View.GONE);
                // In search mode, a leaf without contact data keeps the recycled row's position
                // text. Otherwise the highlighted match goes into the name line when the lookup
                // type is 5, and into the position line for any other type.
                if (isSearch) {
                    ContactInfo info = node.getContactInfo();
                    if (info != null) {
                        int type = node.getLookupType();
                        String html = CommonUtil.getSearchTextHtml(context, mSearchKey, node.getValue(), R.color.cor7);
                        if (type == 5) {//姓名匹配
                            holder.nameText.setText(Html.fromHtml(html));
                            holder.positionText.setText("");
                        } else {//匹配了其他的
                            holder.nameText.setText(node.getText());
                            holder.positionText.setText(Html.fromHtml(html));
                        }
                    }
                } else {
                    holder.positionText.setText(node.getValue());
                }
                convertView.setPadding(3, 3, 3, 3);
            } else {
                holder.expandImage.setVisibility(View.VISIBLE);
                holder.positionText.setText(" ");
                convertView.setPadding(3, 3, 3, 3);
                if (node.isExpanded()) {
                    convertView.setBackgroundResource(R.color.bgcor4);
                    holder.nameText.setTextColor(context.getResources().getColor(R.color.cor6));
                    if (expandedIcon != -1) {
                        holder.expandImage.setImageResource(expandedIcon);
                    }
                } else {
                    convertView.setBackgroundResource(R.color.bgcor2);
                    holder.nameText.setTextColor(context.getResources().getColor(R.color.cor15));
                    if (collapsedIcon != -1) {
                        holder.expandImage.setImageResource(collapsedIcon);
                    }
                }
            }
        }
        return convertView;
    }

    @Override
    public AdapterType getType() {
        return null;
    }


    public static class ViewHolder {
        CheckBox selCheck;
        ImageView iconImage;
        TextView nameText;
        TextView positionText;
        ImageView expandImage;
    }
}
