/*
 * Dialog listing contacts in a grid of checkable items with a confirm button; the themed
 * constructor pins it to the bottom of the screen. On confirm it reads the adapter's checked list.
 * An empty list shows a toast asking for a contact, exactly one entry closes the dialog and hands
 * that contact to the DispatchDialogListener, and more than one does nothing.
 */
package com.evrerel.ercs.taskflow.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.evrerel.ercs.R;
import com.evrerel.ercs.contact.ContactInfo;
import com.evrerel.ercs.taskflow.adapter.MyImageAdapter;

import java.util.ArrayList;
import java.util.List;

public class DispatchDialog extends Dialog implements View.OnClickListener {

    GridView gridView;
    List<ContactInfo> list;
    MyImageAdapter adapter;
    Button confirmBtn;
    DispatchDialogListener listener;

    public DispatchDialog(Context context, int theme, List<ContactInfo> contactInfos) {
        super(context, theme);
        this.getWindow().setGravity(Gravity.BOTTOM);
        list = contactInfos;
    }

    protected DispatchDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

    }

    public DispatchDialog(Context context, List<ContactInfo> contactInfos) {
        super(context);
        list = contactInfos;
    }

    /**
     * Must be set before the user confirms a single contact, since onClick calls the listener
     * without a null check.
     */
    public void setDispatchDialogListener(DispatchDialogListener listener){
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskflow_dispatch_dialog);
        gridView = (GridView) findViewById(R.id.gv_dispatch);
        adapter = new MyImageAdapter(getContext(), list);
        gridView.setAdapter(adapter);
        //点击确定的时候调用
        //获取选中的信息
        ((Button) findViewById(R.id.dispatch_confirm_btn)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ArrayList<ContactInfo> temp = adapter.getCheckedList();
        if (temp != null && temp.size() < 1) {
            Toast.makeText(getContext(), "请选择一个联系人", Toast.LENGTH_SHORT).show();
        } else if (temp != null && temp.size() == 1) {
            // Dismissed before the callback, so the listener runs with the dialog already closing.
            dismiss();
            listener.onClick(v,temp.get(0));
        }
    }
    public interface DispatchDialogListener {
        public void onClick(View v, ContactInfo data);
    }
}
