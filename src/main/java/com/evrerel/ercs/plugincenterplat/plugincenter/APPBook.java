/*
 * Sends app-centre requests through APPBookTask to the app-centre host joined with a fixed path,
 * in two modes: an order check for a package and a plugin detail lookup. Results come back through
 * the two callback interfaces from the task's onPostExecute.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;

import com.evrerel.smackx.XMPPLoginConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class APPBook {

    /**
     * Shared by every isBook call, so at most two order checks run on it at once.
     */
    private static Executor executorBook = Executors.newFixedThreadPool(2);

    /** under the app centre's address (the appcheck answer's adc) */
    private static final String APPBOOKURL = "judgeAppOrderRelation";


    public static void isBook(Context mContext,String pkg  ,APPBook.BookCallback bookCallback){
        //query
        APPBookTask task = new APPBookTask(mContext,"checkAudio",pkg,"0",bookCallback);
        // Detail flag "0" selects the order-check mode.
        task.executeOnExecutor(executorBook,XMPPLoginConfig.getInstance().getAppCenterHost() + APPBOOKURL);
    }

    public static void getAPPDetail(Context mContext,String pkg  ,APPBook.PluginDetailCallback pluginDetailCallback){
        //query
        APPBookTask task = new APPBookTask(mContext,"checkAudio",pkg,"1",pluginDetailCallback);
        // Detail flag "1" selects the detail mode; plain execute uses the task's default executor
        // rather than the two-thread pool.
        task.execute(XMPPLoginConfig.getInstance().getAppCenterHost() + APPBOOKURL);
    }

    public interface BookCallback {
        void hasBook();
        void notBook();
        void onError(String info);
    }

    public interface PluginDetailCallback {
        void onsuc(PluginInfo pluginInfo);
        void onError(String info);
    }

}
