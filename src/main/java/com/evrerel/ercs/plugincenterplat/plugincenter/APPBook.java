package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class APPBook {

    private static Executor executorBook = Executors.newFixedThreadPool(2);

    private static final String APPBOOKURL = "http://203.0.113.10/adc/judgeAppOrderRelation";


    public static void isBook(Context mContext,String pkg  ,APPBook.BookCallback bookCallback){
        //query
        APPBookTask task = new APPBookTask(mContext,"checkAudio",pkg,"0",bookCallback);
        task.executeOnExecutor(executorBook,APPBOOKURL);
    }

    public static void getAPPDetail(Context mContext,String pkg  ,APPBook.PluginDetailCallback pluginDetailCallback){
        //query
        APPBookTask task = new APPBookTask(mContext,"checkAudio",pkg,"1",pluginDetailCallback);
        task.execute(APPBOOKURL);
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
