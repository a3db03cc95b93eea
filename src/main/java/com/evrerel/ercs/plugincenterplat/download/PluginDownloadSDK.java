/*
 * Acts as a single shared client that binds to the plugin download service by Intent action,
 * registers a download task in TaskPool and asks the service over a Messenger to start it.
 * startDownload picks a full or a diff-patch download. A diff patch is used only when a patch URL
 * is set and the plugin is installed, and it needs the installed package copied into the update
 * directory as a .diffbase file. Requests made before the binding is ready are held by the
 * connection object: the first one in mMessage and later ones in mPending. onServiceConnected
 * replays them through FunctionHandler, and mLock guards mIsBound and that list. The static path
 * helpers build the per-uid update directory under DownloadTask's data directory.
 */
package com.evrerel.ercs.plugincenterplat.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.evrerel.ercs.desktop.ProfileDO;
import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;
import com.evrerel.ercs.plugincenterplat.plugincenter.SafRCSFrameworkDB;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.PackageUtil;
import com.evrerel.ercs.util.download.DownloadTask;
import com.evrerel.ercs.util.download.IDownloadCallback;
import com.evrerel.ercs.util.download.TaskPool;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PluginDownloadSDK {

    private static PluginDownloadSDK mPluginDownloadSDK;
    private static MyLogger Logger = MyLogger.getLogger("PluginDownloadSDK");
    private SafRCSFrameworkDB mDB;

    private Context mContext;
    /**
     * mService and mClient are set together in onServiceConnected and cleared together on
     * disconnect and in cleanUp, and sendService sends only while both are non-null.
     */
    private Messenger mService = null;
    private Messenger mClient = null;
    private boolean mIsBound = false;
    /**
     * Held while addMessage checks mIsBound and while onServiceConnected replays mPending, so a
     * message cannot be added to the list after the replay has run.
     */
    private final Object mLock = new Object();
    private ServiceConnection mServiceConnection = null;
    private IBinder.DeathRecipient mDeathRecipient = null;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first builds the
     * singleton, so queued requests are sent from that thread.
     */
    private FunctionHandler mHandler = new FunctionHandler();

    /**
     * Only the application context is kept, so the long-lived singleton does not hold on to the
     * Context it was given.
     */
    private PluginDownloadSDK(Context context) {
        mContext = context.getApplicationContext();
        mDB = SafRCSFrameworkDB.getInstance(mContext);
    }

    /**
     * The context matters only on the first call. Every later call returns the same instance,
     * whatever context is passed.
     */
    public static PluginDownloadSDK getInstance(Context context) {
        if (mPluginDownloadSDK == null) {
            mPluginDownloadSDK = new PluginDownloadSDK(context);
        }
        return mPluginDownloadSDK;
    }

    /**
     * Keeps at most one binding. message may be null, as when binderDied calls this. When
     * bindService returns false the connection is dropped, so the next call tries to bind again.
     */
    public void getPluginDownloadService(Message message) {
        if (mContext != null) {
            if (mServiceConnection != null) {
                // An existing binding connects (again) by itself and sends the queued request then.
                if (message != null) {
                    ((PluginDownloadServiceConnection) mServiceConnection).addMessage(message);
                }
                return;
            }
            // This implicit action string must match the one the service is declared with, or
            // bindService returns false.
            Intent service = new Intent("com.evrerel.ercs.plugincenterplat.download.PluginDownloadService");
            mServiceConnection = new PluginDownloadServiceConnection(message);
            if (!mContext.bindService(service, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                mServiceConnection = null;
            }
        }
    }

    /**
     * Replies the service sends to mClient arrive here and are not acted on.
     */
    private class ClientHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }

    /**
     * Turns a queued request back into a sendService call with the same what and data bundle.
     */
    private class FunctionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sendService(msg.what, msg.getData());
        }
    }

    /**
     * A new Message is built for each send, copying only what and the bundle, with replyTo set to
     * mClient. When not connected, nothing is sent.
     */
    private void sendService(int what, Bundle bundle) {

        Logger.d("sendService mClient[" + mClient + "]  --- mService[" + mService + "]");
        if (mClient != null && mService != null) {
            Message msg = new Message();
            msg.replyTo = mClient;
            msg.what = what;
            msg.setData(bundle);
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    /**
     * One instance exists per binding. mMessage is the request given when binding starts, and
     * mPending collects requests that arrive before the service connects.
     */
    private class PluginDownloadServiceConnection implements ServiceConnection {
        private Message mMessage;
        private final List<Message> mPending = new ArrayList<Message>();

        public PluginDownloadServiceConnection(Message message) {
            this.mMessage = message;
        }

        /**
         * When already bound the request goes straight to FunctionHandler, otherwise it waits in
         * mPending for onServiceConnected.
         */
        void addMessage(Message message) {
            synchronized (mLock) {
                if (mIsBound) {
                    mHandler.sendMessage(message);
                } else {
                    mPending.add(message);
                }
            }
        }

        /**
         * Links the death recipient, publishes the Messengers and marks the connection bound, then
         * replays the first request and then the pending ones in arrival order, all under mLock.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mLock) {
                try {
                    if (mDeathRecipient == null) {
                        mDeathRecipient = new IBinder.DeathRecipient() {
                            @Override
                            public void binderDied() {
                                // When the service process dies, the existing binding brings it
                                // back; a new binding is made only if none is held.
                                getPluginDownloadService(null);
                            }
                        };
                    }
                    // The same recipient is linked to each new binder. If linking throws, the
                    // error is only logged and the connection is still marked bound.
                    service.linkToDeath(mDeathRecipient, 0);
                } catch (RemoteException e) {
                    MyLogger.getLogger("all").e("", e);
                }
                mIsBound = true;
                mService = new Messenger(service);
                mClient = new Messenger(new ClientHandler());
                // mMessage is cleared after sending, so a later reconnect on this same connection
                // does not resend the first request.
                if (mMessage != null) {
                    mHandler.sendMessage(mMessage);
                    mMessage = null;
                }
                for (Message pending : mPending) {
                    mHandler.sendMessage(pending);
                }
                mPending.clear();
            }
        }

        /**
         * mServiceConnection is kept here, so requests made while disconnected go to addMessage
         * and wait in mPending until the system reconnects.
         */
        public void onServiceDisconnected(ComponentName name) {
            mIsBound = false;
            mService = null;
            mClient = null;
        }
    }


    /**
     * Acts only while connected (mService non-null). It unlinks the death recipient, unbinds and
     * resets all binding state, so the next getPluginDownloadService call makes a fresh binding.
     */
    public void cleanUp() {
        try {
            Logger.d("-----cleanUp");
            if (mContext != null && mService != null) {
                mService.getBinder().unlinkToDeath(mDeathRecipient, 0);
                mContext.unbindService(mServiceConnection);
                mIsBound = false;
                mService = null;
                mClient = null;
                mServiceConnection = null;
            }
        } catch (Exception e) {
            // Appending "" turns a null message into "null", so startsWith cannot throw. An unbind
            // error whose message starts with "Service not registered" is not logged.
            if (!(e.getMessage() + "").startsWith("Service not registered")) {
                MyLogger.getLogger("all").e("", e);
            }
        }
    }

    public void startDownload(PluginInfo info, boolean save2External, int type, IDownloadCallback listener) throws Exception {
        startDownload(info, save2External, type, "", listener);
    }

    /**
     * Example: with a patch URL set and the plugin installed, the APK is copied into
     * <dataDir>/.SAFRCS/update/<uid>/ and renamed with a .diffbase suffix, and the patch URL
     * becomes the download URL. If copyPackage returns null, the full plugin URL is used instead.
     */
    private void startDownload(PluginInfo info, boolean save2External, int type, String url, IDownloadCallback listener) throws Exception {
        boolean is_DiffPatch = false;
        // 有增量更新地址且插件已安装时，以已安装的旧版安装包为基准下载差量包
        String patch_Url = info.getPluginPatchUrl();
        String diffFileBase = "";
        String pluginUrl = info.getPluginUrl();
        // The two empty branches keep the full download: a blank patch URL, or a plugin that is
        // not installed.
        if (patch_Url == null || patch_Url.trim().equals("")) {
        } else if (!PackageUtil.isComponentsInstalled(mContext, info.getPluginPackage())) {
        } else {
            String destDir = getWholeFilePathWithoutFileName(mContext);
            // 根据插件包名将已安装的旧版安装包复制到下载目录
            String oldFilePath = PackageUtil.copyPackage(mContext, info.getPluginPackage(), destDir);
            if (oldFilePath != null) {
                File oldFileName = new File(oldFilePath);
                // 将复制出的旧版安装包重命名为xx.apk.diffbase
                File oldFileBase = new File(oldFilePath + ".diffbase");
                // If the copy still exists under its original name after the rename, the next
                // lines delete it.
                oldFileName.renameTo(oldFileBase);
                //清除旧版插件文件
                if (oldFileName.exists()) {
                    oldFileName.delete();
                }
                // xx.apk.diffbase
                diffFileBase = oldFileBase.getAbsolutePath();
                pluginUrl = patch_Url;
                is_DiffPatch = true;
            }
        }
        Logger.d("put----" + listener);
        // These keys are the ones PluginDownloadService reads back when it handles
        // ACTION_START_DOWNLOAD.
        Bundle params = new Bundle();
        params.putInt("type", type);
        params.putString("url", pluginUrl);
        params.putBoolean("save2External", save2External);
        params.putParcelable("data", info);
        // A task for the same URL that has not finished and was not cancelled only gains another
        // callback, so repeated requests share one download. Otherwise TaskPool creates a new task.
        if (TaskPool.downloadTaskPool.containsKey(pluginUrl) && TaskPool.downloadTaskPool.get(pluginUrl).getStatus() != AsyncTask.Status.FINISHED && !TaskPool.downloadTaskPool.get(pluginUrl).isCancelled()) {
            TaskPool.downloadTaskPool.get(pluginUrl).addDownloadCallback(listener);
        } else {
            // The service later looks up the task in TaskPool.downloadTaskPool by this same URL
            // before it runs it.
            TaskPool.getDownloadTask(mContext, pluginUrl, getFilePathDir(), info.getPluginPackage() + ".apk", "apk", diffFileBase, is_DiffPatch, listener);
            // When not bound, the request is handed to getPluginDownloadService, which either
            // binds with it or queues it on the existing connection.
            if (mIsBound) {
                sendService(PluginDownloadService.ACTION_START_DOWNLOAD, params);
            } else {
                Message msg = new Message();
                msg.what = PluginDownloadService.ACTION_START_DOWNLOAD;
                msg.setData(params);
                getPluginDownloadService(msg);
            }
        }
    }


    /**
     * 判断插件文件是否存在
     *
     * @param info       插件信息
     * @param type       插件下载类型
     * @param onExternal 是否在外部存储
     * @return 文件是否存在
     */
    public boolean isFileExists(PluginInfo info, int type, boolean onExternal) {
        File f = null;
        String filename = null;
        boolean fileExists = false;

        filename = getWholeFilePath(mContext, info);

        f = new File(filename);
        if (f != null && f.exists()) {
            fileExists = true;
        }
        if (fileExists) {
            Logger.d("getDownloadFile >>>" + f.getAbsolutePath());
            // Example: an APK-type file recorded at version 3 while the latest is 5 is deleted,
            // and the method returns false so the caller downloads again.
            if (type == SafRCSFrameworkDB.PLUGIN_ICON_TYPE_APK_FILE) {
                // 该类型需校验已下载文件的版本号，版本较旧时删除
                SafRCSFrameworkDB mSafRCSFrameworkDB = SafRCSFrameworkDB.getInstance(mContext);
                int downloadFileVersion = mSafRCSFrameworkDB.getDownloadFileVersion(info.getPlugincode(), filename);
                int newFileVersion = info.getPluginVersionLatest();
                if (downloadFileVersion < newFileVersion) {
                    f.delete();
                    fileExists = false;
                    Logger.d(f.getAbsolutePath() + " >>> Del");
                }
            }
        }
        return fileExists;
    }

    /**
     * 判断插件文件是否存在
     *
     * @param context
     * @param info    插件信息
     * @return 文件是否存在
     */
    public static boolean fileExists(Context context, PluginInfo info) {
        File file = new File(getWholeFilePath(context, info));
        return file != null && file.exists();
    }

    /**
     * 获取下载到本地后的文件路径 (.SAFRCS/update/uid/包名.apk)
     *
     * @param info 插件信息
     * @return filePath 下载到本地后的文件路径
     */
    public static String getFilePath(PluginInfo info) {
        // The uid comes from the ProfileDO singleton, so each uid gets its own update directory.
        return ".SAFRCS" + File.separator + "update" + File.separator + ProfileDO.getInstance().uid + File.separator + info.getPluginPackage() + ".apk";
    }

    public static String getFilePathDir() {
        return ".SAFRCS" + File.separator + "update" + File.separator + ProfileDO.getInstance().uid;
    }

    public static String getWholeFilePathWithoutFileName(Context context) {
        // Ends with a separator. startDownload uses it as the directory for the copied .diffbase,
        // and the service uses it as the download directory.
        String dirName = DownloadTask.getDataDir(context) + File.separator + getFilePathDir() + File.separator;
        return dirName;
    }

    public static String getWholeFilePath(Context context, PluginInfo info) {
        String fileName = DownloadTask.getDataDir(context) + File.separator + getFilePathDir() + File.separator + info.getPluginPackage() + ".apk";
        return fileName;
    }
}
