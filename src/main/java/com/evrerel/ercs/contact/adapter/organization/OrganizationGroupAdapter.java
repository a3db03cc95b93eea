/*
 * Shows every node of a tree except root nodes as one flat list for picking a node. The
 * constructor walks the tree depth-first into mListCache, parent before children. getCount and
 * getSelectedNode rebuild mList from that cache, dropping each node whose isRoot is true, so the
 * rows follow the tree's preorder. Leaf nodes render as contacts with avatar, text and value, and
 * parent nodes render as groups with a group icon. getSelectedNode marks the node at a row as
 * checked and returns it.
 */
package com.evrerel.ercs.contact.adapter.organization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.contact.bean.Node;

import java.util.ArrayList;
import java.util.List;

public class OrganizationGroupAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    /**
     * The node bound by the latest getView call, kept as a field; each call overwrites it before
     * reading it.
     */
    private Node node = null;

    /**
     * Every node of the tree in depth-first preorder; filterNode rebuilds mList from it.
     */
    private List<Node> mListCache = new ArrayList<Node>();
    /**
     * Rows actually shown; until the first filterNode call it still holds the root nodes added by
     * addNode.
     */
    private List<Node> mList = new ArrayList<Node>();

    public OrganizationGroupAdapter(Context context, Node rootNode) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 添加初始化数据
        addNode(rootNode);
    }

    /**
     * 递归遍历节点树，将所有节点加入列表
     */
    private void addNode(Node node) {
        // Preorder adds a parent before its subtree: for root R with children A (which has child
        // A1) and B, the cache becomes R, A, A1, B.
        mList.add(node);
        mListCache.add(node);
        if (!node.isLeaf()) {
            for (int i = 0; i < node.getChildren().size(); i++) {
                addNode(node.getChildren().get(i));
            }
        }
    }

    /**
     * Keeps the cache order and drops only root nodes; R, A, A1, B gives A, A1, B, so position 0
     * is A.
     */
    private void filterNode() {
        mList.clear();
        for (int i = 0; i < mListCache.size(); i++) {
            Node n = mListCache.get(i);
            // 是根节点的話過濾掉
            if (!n.isRoot()) {
                mList.add(n);
            }

        }
    }

    /**
     * Refilters first so the position indexes the same rows getView drew, then marks that node
     * checked; nodes checked earlier are not cleared, so several can be checked.
     */
    public Node getSelectedNode(int position) {
        filterNode();
        notifyDataSetChanged();
        Node n = mList.get(position);
        if (n != null) {
            n.setChecked(true);
        } else {
            n = null;
        }
        return n;
    }

    @Override
    public int getCount() {
        // Refiltering here keeps mList in step with mListCache each time the list view asks for
        // the count, before it calls getItem or getView.
        filterNode();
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
            convertView = layoutInflater.inflate(R.layout.organ_tree_listitem, null);
            holder = new ViewHolder();
            holder.iconImage = (ImageView) convertView.findViewById(R.id.orga_icon_image_parent);
            holder.iconImage2 = (ImageView) convertView.findViewById(R.id.orga_icon_image_chlild);
            holder.nameText = (TextView) convertView.findViewById(R.id.orga_name_text_parent);
            holder.nameText2 = (TextView) convertView.findViewById(R.id.orga_name_text_child);
            holder.positionText = (TextView) convertView.findViewById(R.id.orga_position_text);
            // Recorded once per inflated row and reused by every later bind of that row, whichever
            // node it shows.
            holder.minHeight = convertView.getMinimumHeight();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        node = mList.get(position);
        if (node != null) {
            convertView.setBackgroundResource(R.drawable.public_bg_item_slt);
            // isLeafNode and isParentNode are tested separately; a node that is neither keeps the
            // recycled row's previous content apart from the new background.
            if (node.isLeafNode()) {
                holder.iconImage2.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);
                ContactInfo contactInfo = node.getContactInfo();
                if (contactInfo != null) {
                    contactInfo.showAvatar(holder.iconImage2, context);
                } else {
                    holder.iconImage2.setImageDrawable(context.getResources().getDrawable(R.drawable.public_avatar_s));
                }

                holder.nameText.setVisibility(View.GONE);
                holder.nameText2.setVisibility(View.VISIBLE);
                holder.nameText2.setText(node.getText());
                holder.positionText.setText(node.getValue());
                convertView.setPadding(3, 3, 3, 3);
                convertView.setMinimumHeight(holder.minHeight);
            } else if (node.isParentNode()) {

                holder.iconImage2.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconImage.setImageDrawable(context.getResources().getDrawable(R.drawable.public_avatar_s_group));

                holder.nameText.setVisibility(View.VISIBLE);
                holder.nameText2.setVisibility(View.GONE);
                holder.nameText.setText(node.getText());
                holder.positionText.setText(" ");
                convertView.setPadding(3, 3, 3, 3);
                // The minimum height of 70 is in pixels and is set only on parent rows. Leaf rows
                // get back the height the row was inflated with.
                convertView.setMinimumHeight(70);
            }
        }
        return convertView;
    }

    /**
     * iconImage and nameText serve parent rows, iconImage2 and nameText2 leaf rows; minHeight is
     * the row's inflated minimum height.
     */
    public static class ViewHolder {
        ImageView iconImage;
        ImageView iconImage2;
        TextView nameText;
        TextView nameText2;
        TextView positionText;
        int minHeight;
    }

}
