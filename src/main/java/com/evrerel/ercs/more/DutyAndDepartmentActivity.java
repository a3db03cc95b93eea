/*
 * Shows the current ProfileDO's department names in a ListView, one row per department, each
 * paired with the duty at the same position. Tapping the title closes the screen.
 */
package com.evrerel.ercs.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evrerel.ercs.R;
import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.util.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DutyAndDepartmentActivity extends Activity {
    private MyLogger logger = MyLogger.getLogger("DutyAndDepartmentActivity");
    private ListView dutyListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty_depratment);
        findViewById(R.id.title_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ProfileDO myProfile = ProfileDO.getInstance();

        ArrayList<Map<String, String>> mData = new ArrayList<Map<String, String>>();
        // A null or empty department array leaves mData empty, so the list shows no rows.
        if (myProfile.departmentName != null && myProfile.departmentName.length > 0) {

            for (int i = 0; i < myProfile.departmentName.length; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("depratment", myProfile.departmentName[i]);
                // The duty is read by the department's index, so the two arrays pair up by
                // position. A missing duty becomes an empty string, leaving that row's duty text
                // blank.
                if (myProfile.duty != null && myProfile.duty[i] != null) {
                    map.put("duty", myProfile.duty[i]);
                } else {
                    map.put("duty", "");
                }
                mData.add(map);
            }
        }
        dutyListView = (ListView) findViewById(R.id.duty_derartment_listView);
        // The "from" keys must match the map keys exactly, including the "depratment" spelling
        // used in map.put. Otherwise the matching TextView is left unfilled.
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, mData,
                R.layout.duty_department_item,
                new String[]{"depratment", "duty"},
                new int[]{R.id.item_department, R.id.item_duty});
        dutyListView.setAdapter(simpleAdapter);
    }
}
