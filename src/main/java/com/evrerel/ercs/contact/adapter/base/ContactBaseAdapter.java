/*
 * Extends BaseAdapter with an item click handler that receives list, row and position, plus an
 * AdapterType getter.
 */
package com.evrerel.ercs.contact.adapter.base;

import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class ContactBaseAdapter extends BaseAdapter {
    public abstract void onItemClick(AdapterView<?> parent, View v, int position);
    public abstract AdapterType getType();
}
