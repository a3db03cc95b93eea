/*
 * Builds the plugin upgrade dialog. It inflates the download layout into a themed Dialog, fills
 * the title, full size, patch size and version description from a PluginInfo, and wires two
 * buttons. The install button hands the plugin to DetailPageActivity in upgrade mode. The open
 * button launches the plugin through an action string built from its package name. Each button
 * dismisses the dialog after starting its activity. Sizes go through getSizeByDecimal, which turns
 * a count in K into megabytes with two decimals.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrerel.ercs.R;
import com.evrerel.ercs.plugincenterplat.activity.DetailPageActivity;
import com.evrerel.ercs.util.MyLogger;

import java.math.BigDecimal;


public class PluginUpgradeDialog {

    /**
     * Returns the dialog without showing it, so the caller must call show(). Both listeners
     * capture context, plugin and dialog, so context must be able to start activities.
     */
    public static Dialog getPluginUpgradeDialog(final Context context,final PluginInfo plugin) {
        final Dialog dialog=new Dialog(context,R.style.Theme_UpgradeDialog);

        View view= LayoutInflater.from(context).inflate(R.layout.plugin_download_dialog,null);

        dialog.setContentView(view);

        Button bt_dl=(Button)view.findViewById(R.id.bt_dl);
        Button bt_open=(Button)view.findViewById(R.id.bt_open);

        TextView tv_title=(TextView)view.findViewById(R.id.tv_title);
        TextView tv_nor_size=(TextView)view.findViewById(R.id.tv_nor_size);
        TextView tv_diff_size=(TextView)view.findViewById(R.id.tv_diff_size);
        TextView tv_content1=(TextView)view.findViewById(R.id.tv_content1);

        //点击安装按钮的监听器
        class MyInstallListener implements View.OnClickListener{

            @Override
            public void onClick(View v) {

                Intent it=new Intent(context,DetailPageActivity.class);
                it.putExtra("data", plugin);
                it.putExtra("download_or_upgrade","upgrade");
                context.startActivity(it);

                // The dialog is dismissed only after startActivity, so it closes once the new
                // screen has been requested.
                dialog.dismiss();
            }
        }
        bt_dl.setOnClickListener(new MyInstallListener());

        //点击打开按钮的监听器
        class MyOpenListener implements View.OnClickListener{

            @Override
            public void onClick(View v) {
                // The action is the plugin package name plus ".RCSEntryAction". With
                // CATEGORY_DEFAULT added, only an activity whose intent filter declares that
                // action and the default category can receive it. If none does, startActivity
                // throws ActivityNotFoundException.
                Intent it = new Intent(plugin.getPluginPackage()+".RCSEntryAction", null);
                it.addCategory(Intent.CATEGORY_DEFAULT);
                context.startActivity(it);

                dialog.dismiss();
            }
        }
        bt_open.setOnClickListener(new MyOpenListener());

        //文字加横线
        tv_nor_size.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

        String name = plugin.getPluginName();
        MyLogger.getLogger("all").d(name);
        String version = plugin.getPluginVersionName();
        MyLogger.getLogger("all").d(version);
        plugin.getPluginUpdateType();
        String diffSize = plugin.getPluginPatchSize();

        // A full size that cannot be parsed falls back to the fixed text 0.1M. Otherwise, for
        // example, "2560" shows as 2.50M.
        BigDecimal b1=getSizeByDecimal(plugin.getPluginSize());
        if(b1!=null){
            tv_nor_size.setText(b1.toString()+"M");
        }else{
            tv_nor_size.setText("0.1M");
        }

        BigDecimal b2= getSizeByDecimal(diffSize);
        tv_title.setText(name+" "+context.getResources().getString(R.string.tv_dialog_title)+version);

        // Without a parseable patch size, the diff field repeats whatever the full-size field
        // shows, including the 0.1M fallback.
        if(b2!=null){
            tv_diff_size.setText(b2.toString()+"M");
        }else{
            tv_diff_size.setText(tv_nor_size.getText());
        }
        tv_content1.setText(plugin.getPluginVersionDescription());

        return dialog;
    }



    /**
     * Parses a size in K and divides it by 1024 to get megabytes, rounded half-up to two decimals.
     * For example, "2560" gives 2.50, and "100" gives 0.10 because 100/1024 ≈ 0.0977. Unparseable
     * input returns null. A null size makes parseDouble throw NullPointerException, which the
     * general catch also turns into null.
     */
    public static BigDecimal getSizeByDecimal(String size){

        try{
            BigDecimal b1=new BigDecimal(Double.parseDouble(size));
            BigDecimal b2=new BigDecimal(1024);

            return b1.divide(b2,2, BigDecimal.ROUND_HALF_UP);
        }catch (NumberFormatException e){
            MyLogger.getLogger("all").e("",e);
        }catch (Exception e){
            MyLogger.getLogger("all").e("",e);
        }
        return null;
    }

}
