/*
 * List adapter that flattens a contact tree into rows whose groups can be expanded and collapsed.
 * addNode walks the tree depth first into a cache of every node, and filterNode rebuilds the
 * visible list from that cache in the same order, leaving out the root and any node whose parent
 * is collapsed. setNode, setCollapseNode, setExpandLevel and expandOrCollapse each change the data
 * or the expansion, refilter, and notify. Positions passed in or returned index the visible list.
 * getView draws leaves as contact rows, groups at level one or less as section titles, and deeper
 * groups as organization rows.
 */
package com.evrerel.ercs.contact.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.bean.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 我的部门适配器
 */
public class ContactsMyDepartmentAdapter extends BaseAdapter  {

    private static final int LEAF_WIDTH = 12;
    private LayoutInflater layoutInflater;

    /**
     * Holds every node of the current tree in depth-first order; mList holds the visible subset in
     * that same order.
     */
    private List<Node> mListCache = new ArrayList<Node>();
    private List<Node> mList = new ArrayList<Node>();
    /**
     * An icon value of -1 leaves the expand image untouched in getView.
     */
    private int expandedIcon = R.drawable.public_arrow_up;
    private int collapsedIcon = R.drawable.public_arrow_down;
    protected Context context;

    public ContactsMyDepartmentAdapter(Context context){
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ContactsMyDepartmentAdapter(Context context, Node rootNode){
        this.context = context;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // setExpandLevel(1) expands the level-0 nodes and also refilters, so the visible list is
        // ready once construction ends.
        addNode(rootNode);
        setExpandLevel(1);
    }

    /**
     * Each node keeps its existing expanded flag; only the visible list is recomputed.
     */
    public void setNode(Node rootNode){
        mList.clear();
        mListCache.clear();
        addNode(rootNode);
        filterNode();
        notifyDataSetChanged();
    }

    /**
     * Unlike setNode, this resets expansion from expandLevel; setExpandLevel then refilters and
     * notifies.
     */
    public void setCollapseNode(Node rootNode, int expandLevel){
        mList.clear();
        mListCache.clear();
        addNode(rootNode);
        setExpandLevel(expandLevel);
    }

    /**
     * Preorder recursion: a node is added before its children, so children always follow their
     * parent. mList is filled here too, but every caller then replaces it through filterNode.
     */
    private void addNode(Node node){

        mList.add(node);
        mListCache.add(node);
        if(!node.isLeaf()) {
            for (int i = 0; i < node.getChildren().size(); i++) {
                addNode(node.getChildren().get(i));
            }
        }
    }

    private void filterNode(){

        mList.clear();
        for (int i=0; i<mListCache.size(); i++){
            Node n = mListCache.get(i);
            // The root has no parent and never becomes a row, so the top rows are its children.
            if(n.getParent() != null && !n.isParentCollapsed()){
                mList.add(n);
            }
        }
    }

    public void setExpandedCollapsedIcon(int expandedIcon, int collapsedIcon){
        this.expandedIcon = expandedIcon;
        this.collapsedIcon = collapsedIcon;
    }

    /**
     * position must come from the current visible rows. Leaves are ignored, and toggling a group
     * shows or hides its descendants when the list is refiltered.
     */
    public void expandOrCollapse(int position){

        Node n = mList.get(position);
        if(n != null){
            if(!n.isLeaf()){
                n.setExpanded(!n.isExpanded());
                filterNode();
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Nodes with level below `level` are expanded. Nodes at or beyond it stay collapsed unless
     * they are non-leaf and checkChildrenSelected finds a checked descendant. Example: with level
     * 1, a level-0 node is expanded, and a level-2 group opens only if such a descendant exists.
     */
    public void setExpandLevel(int level){

        mList.clear();
        for (int i=0; i<mListCache.size(); i++){
            Node n = mListCache.get(i);
            if(n.getLevel() < level){
                n.setExpanded(true);
            }else{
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
     * Returns true at the first checked child, or at the first unchecked non-leaf child whose
     * subtree holds a checked node. Otherwise later siblings are examined. No children gives false.
     */
    private boolean checkChildrenSelected(Node node){
        boolean result = false;
        List<Node> children = node.getChildren();
        Iterator<Node> it = children.iterator();
        while (it.hasNext()) {
            Node child = it.next();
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

    /**
     * Returns the node of a visible row; position must be below getCount.
     */
    public Node getSelectedNode(int position){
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

        ViewHolder holder;

        // Inflated views are reused, and a recycled view keeps the previous row's state, so each
        // branch below must set every visibility it depends on.
        if(convertView == null){

            convertView = layoutInflater.inflate(R.layout.organ_tree_listitem_index, null);
            holder = new ViewHolder();
            holder.iconImage = (ImageView)convertView.findViewById(R.id.contact_icon_image);
            holder.iconOrgImage = (ImageView)convertView.findViewById(R.id.org_icon_image);
            holder.nameText = (TextView)convertView.findViewById(R.id.name_text);
            holder.positionText = (TextView)convertView.findViewById(R.id.position_text);
            holder.departmentText = (TextView)convertView.findViewById(R.id.department_text);
            holder.listTitle = (TextView)convertView.findViewById(R.id.list_title);
            holder.expandImage = (ImageView)convertView.findViewById(R.id.expand_image);
            holder.contentLayout = (RelativeLayout)convertView.findViewById(R.id.item_content_layout);
            holder.titleLayout = (RelativeLayout)convertView.findViewById(R.id.item_title_layout);
            holder.contentDivider = convertView.findViewById(R.id.content_divider);

            convertView.setTag(holder);
        }else{

            holder = (ViewHolder)convertView.getTag();
        }

        Node node = mList.get(position);
        if(node != null) {

            ContactInfo contactInfo = node.getContactInfo();

            if (node.isLeaf()) { // 是叶子节点

                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.titleLayout.setVisibility(View.GONE);
                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText.setText(node.getText());
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconOrgImage.setVisibility(View.GONE);
                holder.departmentText.setVisibility(View.VISIBLE);
                holder.positionText.setVisibility(View.VISIBLE);
                holder.positionText.setText(node.getValue());

                // The department text ends hidden on both branches. Collected contacts show the
                // contactInfo organization name in the position line, or the node value when
                // contactInfo is null.
                if(node.isCollect()){
                    holder.departmentText.setVisibility(View.GONE);
                    holder.positionText.setText(contactInfo != null ? contactInfo.organizationName : node.getValue());

                }else{
                    holder.departmentText.setVisibility(View.GONE);
                }

                if(contactInfo != null){
                    contactInfo.showAvatar(holder.iconImage, context);
                }

                // Rows flagged isLast get no divider beneath them.
                if(node.isLast()){
                    holder.contentDivider.setVisibility(View.GONE);
                }else{
                    holder.contentDivider.setVisibility(View.VISIBLE);
                }

            } else {
                if (node.getLevel() <= 1) {
                    holder.contentLayout.setVisibility(View.GONE);
                    holder.titleLayout.setVisibility(View.VISIBLE);
                    // The common-contacts group keeps its plain name; every other title gets a
                    // fixed prefix.
                    if(node.getText().equals(context.getString(R.string.commoncontacts))){
                        holder.listTitle.setText(node.getText());
                    }else{
                        holder.listTitle.setText("我的部门·" + node.getText());
                    }

                    // The background color and arrow follow the expanded flag, so a toggle shows
                    // once notifyDataSetChanged redraws the row.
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
                    // Deeper groups use the contact row layout but show the organization icon and
                    // only the name.
                    holder.contentLayout.setVisibility(View.VISIBLE);
                    holder.titleLayout.setVisibility(View.GONE);
                    holder.iconOrgImage.setVisibility(View.VISIBLE);
                    holder.iconImage.setVisibility(View.GONE);
                    holder.departmentText.setVisibility(View.GONE);
                    holder.positionText.setVisibility(View.GONE);
                    holder.nameText.setText(node.getText());

                    if(node.isLast()){
                        holder.contentDivider.setVisibility(View.GONE);
                    }else{
                        holder.contentDivider.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Cached child views of one inflated row, stored as that row's tag.
     */
    public static class ViewHolder{

        ImageView iconImage;
        ImageView iconOrgImage;
        TextView nameText;
        TextView positionText;
        TextView departmentText;
        ImageView expandImage;
        TextView listTitle;
        RelativeLayout contentLayout;
        RelativeLayout titleLayout;
        View contentDivider;

    }
}
