/*
 * Checks for an app update over HTTP GET. On success it applies the server addresses in the reply
 * to the app's XMPP configuration and hands an UpdateInfo to a CheckUpdateListener. onPostExecute
 * parses the body, and only status 1 with both data and servers objects leads to setUpServerConfig
 * and onSuc. Every other outcome calls onFailed with mResponseCode, which is set to 6 when
 * anything in the parse path throws. UpdateInfo holds the parsed fields, with defaults that mean
 * no new version.
 */
package com.evrerel.ercs.more.upgrade;

import com.evrerel.ercs.RCSSharedPreferences;
import com.evrerel.ercs.manager.XmppConnectionManager;
import com.evrerel.ercs.util.CommonUtil;
import com.evrerel.ercs.util.MyLogger;
import com.evrerel.ercs.util.SdkLogger;
import com.evrerel.ercs.util.http.HttpGetTask;
import com.evrerel.smackx.XMPPLoginConfig;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class UpdateCheckTask extends HttpGetTask {

    /**
     * Pattern used both to format the current time as a fallback and to parse the server's time
     * field.
     */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * May be null; results are then dropped, though the server config is still applied.
     */
    private CheckUpdateListener listener;

    public UpdateCheckTask(CheckUpdateListener listener) {
        this.listener = listener;
    }

    public static interface CheckUpdateListener {
        public void onSuc(UpdateInfo info);

        public void onFailed(int code, String message);
    }

    /**
     * Missing keys become empty strings. The JSON names map to config keys as follows: openfire to
     * XMPP_HOST, impafs to OPENFIRE_FILE_HOST, task to TASK_FLOW_HOST, adc to APPCENTER_HOST, voip
     * to VOIP_HOST and padata to PA_HOST. The XMPP host is also saved in shared preferences.
     */
    private void setUpServerConfig(JSONObject servers) {
        SdkLogger.Log("check update finished server get " + servers.toString());
        String pafs = CommonUtil.getJsonStringValue("pafs", "", servers);
        String adc = CommonUtil.getJsonStringValue("adc", "", servers);
        String openfire = CommonUtil.getJsonStringValue("openfire", "", servers);
        String padata = CommonUtil.getJsonStringValue("padata", "", servers);
        String impafs = CommonUtil.getJsonStringValue("impafs", "", servers);
        String voip = CommonUtil.getJsonStringValue("voip", "", servers);
        String task = CommonUtil.getJsonStringValue("task", "", servers);

        SdkLogger.Log("server result : is " +
                " pafs " + pafs +
                " adc " + adc +
                " openfire " + openfire +
                " padata " + padata +
                " impafs " + impafs +
                " task " + task +
                " voip " + voip
        );
        HashMap<String, String> rcsConfigPara = new HashMap<>();
        rcsConfigPara.put("XMPP_HOST", openfire);
        rcsConfigPara.put("OPENFIRE_FILE_HOST", impafs);
        rcsConfigPara.put("TASK_FLOW_HOST", task);
        rcsConfigPara.put("APPCENTER_HOST", adc);
        rcsConfigPara.put("VOIP_HOST", voip);
        rcsConfigPara.put("PA_HOST", padata);
        RCSSharedPreferences.putString("XMPP_HOST", openfire);
        XMPPLoginConfig.getInstance().setRCSConfigPara(rcsConfigPara);
        // hms falls back to the current address, so a missing key leaves it unchanged.
        XMPPLoginConfig.getInstance().setHmsAddress(CommonUtil.getJsonStringValue("hms", XMPPLoginConfig.getInstance().getHmsAddress(), servers));
        XMPPLoginConfig xmppAddress = XMPPLoginConfig.getInstance();
        SdkLogger.Log("XmppConfig is " + xmppAddress.toString());
        // The connection is set up only when none exists, using an address and port read after the
        // config update above; an existing connection is not re-initialised here.
        if (XmppConnectionManager.getInstance().getConnection() == null) {
            XmppConnectionManager.getInstance().init(xmppAddress.getXmppAddress(),
                    xmppAddress.getXmppPort());
        }
    }

    @Override
    protected void onPostExecute(String response) {
        UpdateInfo info = new UpdateInfo();
        // Any code other than 200 skips parsing and goes straight to onFailed with that code.
        if (this.mResponseCode == HttpURLConnection.HTTP_OK) {
            try {
                // A null body makes toString throw, and the catch turns that into code 6.
                SdkLogger.Log("check update result " + response.toString());
                JSONObject jsonContent = new JSONObject(response);
                SdkLogger.Log("check update finished " + jsonContent.toString());

                // 获取status
                int status = CommonUtil.getJsonIntValue("status", 0, jsonContent);
                info.setMessage(CommonUtil.getJsonStringValue("msg", "", jsonContent));
                info.setCmccUrl(CommonUtil.getJsonStringValue("app_cmcc_url", "", jsonContent));
                // A 200 reply whose status is not 1 falls through to onFailed with code 200; for
                // example, status 0 leads to onFailed(200, ...).
                if (status == 1) {
                    // 获取data
                    JSONObject data = jsonContent.getJSONObject("data");
                    // 获取servers
                    JSONObject servers = jsonContent.getJSONObject("servers");

                    // data and servers were both fetched above, and a missing one throws before
                    // this line, so addresses are applied only when both exist. Once applied, they
                    // stay even if a later step throws.
                    setUpServerConfig(servers);

                    // 获取build，用于判断是否新版本，build == -1 表示没有新版本
                    info.setBuild(CommonUtil.getJsonIntValue("build", -1, data));
                    // 检测时间
                    info.setServerTime(CommonUtil.parseTime(
                            CommonUtil.getJsonStringValue("time",
                                    CommonUtil.getCurrentTime(SERVER_TIME_FORMAT), data),
                            SERVER_TIME_FORMAT));
                    // Fields that are absent keep their defaults: version 1.0.0, size 0, force
                    // false, and empty desc and fileurl. time falls back to the current time,
                    // formatted and parsed back with SERVER_TIME_FORMAT.
                    info.setVersion(CommonUtil.getJsonStringValue("version", "1.0.0", data));
                    // 升级描述
                    info.setDescription(CommonUtil.getJsonStringValue("desc", "", data));
                    // 是否强制升级
                    info.setForce(CommonUtil.getJsonBooleanValue("force", false, data));
                    // 文件下载地址
                    info.setFileUrl(CommonUtil.getJsonStringValue("fileurl", "", data));
                    info.setSize(CommonUtil.getJsonIntValue("size", 0, data));

                    if (listener != null) {
                        listener.onSuc(info);
                    }
                    // Returning here stops onFailed from also being called after a success.
                    return;
                }
            } catch (Exception e) {
                MyLogger.getLogger("all").e("", e);
                // The listener gets code 6 whenever parsing throws, and also when onSuc itself
                // throws, in which case onFailed follows onSuc.
                this.mResponseCode = 6;
            }
        }

        if (listener != null) {
            listener.onFailed(mResponseCode, "检测应用更新失败");
        }
    }

    /**
     * An inner, non-static class, so each instance needs an enclosing UpdateCheckTask. The
     * constructor sets the defaults, with build at BUILD_NO_NEW_VERSION until the server supplies
     * one and size left at 0.
     */
    public class UpdateInfo {
        public static final int BUILD_NO_NEW_VERSION = -1;
        private static final long serialVersionUID = 1L;
        private int build;
        private int size;
        private long serverTime;
        private boolean force;
        private String version;
        private String description;
        private String fileUrl;
        private String cmccUrl;
        private String message;

        public UpdateInfo() {
            this.build = BUILD_NO_NEW_VERSION;
            this.serverTime = 0L;
            this.force = false;
            this.version = "1.0.0";
            this.description = "";
            this.fileUrl = "";
            this.message = "";
            this.cmccUrl = "";
        }

        public long getServerTime() {
            return serverTime;
        }

        public void setServerTime(long serverTime) {
            this.serverTime = serverTime;
        }

        public int getBuild() {
            return build;
        }

        public void setBuild(int build) {
            this.build = build;
        }

        public boolean isForce() {
            return force;
        }

        public void setForce(boolean force) {
            this.force = force;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getFileUrl() {
            return fileUrl;
        }

        public void setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getCmccUrl() {
            return cmccUrl;
        }

        public void setCmccUrl(String cmccUrl) {
            this.cmccUrl = cmccUrl;
        }

        @Override
        public String toString() {
            return "UpdateInfo [build=" + build + ", serverTime=" + serverTime + ", force=" + force + ", version="
                    + version + ", description=" + description + ", fileUrl=" + fileUrl + ", cmccUrl=" + cmccUrl
                    + ", message=" + message + ", size=" + size + "]";
        }
    }
}
