/*
 * Models one plugin entry as a mutable value object that can be filled from a server JSON entry,
 * from a local database row, field by field through setters, or copied from another instance, and
 * passed between Android components as a Parcelable. createFromJson reads top-level keys plus a
 * nested "androidInfo" object and stores that object's "version" in pluginVersionLatest, while
 * loadPluginsFromLocalDB fills pluginVersion from the database and puts each result into a
 * caller-supplied map keyed by plugin code. isHasUpdate(Context) compares the installed package's
 * versionCode with pluginVersionLatest. writeToParcel and CREATOR must write and read fields in
 * exactly the same order.
 */
package com.evrerel.ercs.plugincenterplat.plugincenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.evrerel.ercs.util.MyLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * String fields start as empty strings rather than null, but the full constructor, the database
 * loader and the parcel reader store whatever values they receive, so null can still appear. The
 * class has no synchronization, so an instance shared across threads needs outside locking.
 */
public class PluginInfo implements Parcelable {

    private static final String TAG = "RCSPluginInfo";

    private String pluginName = "";

    /**
     * Filled from the "action" key inside "androidInfo" in createFromJson and from the
     * plugin_action column in the database loader.
     */
    private String pluginActionName = ""; // use set method

    /**
     * Stays -1 until set; the database loader uses this value as the map key, so two rows with the
     * same code collapse into one entry.
     */
    private long plugincode = -1;      //use set method

    private String pluginuid = "";      //use set method

    /**
     * The version recorded locally, from the database or a constructor; contrast
     * pluginVersionLatest, which holds the version advertised in JSON.
     */
    private int pluginVersion = -1;       //use set method

    private String pluginVersionName = "";    //use set method

    private String pluginVersionDescription = ""; //use set method

    private String pluginDescShort = "";
    private String pluginDescDetail = "";

    private String pluginSize = "";

    /**
     * Defaults to an empty string here, but createFromJson replaces it with "apk" before looking
     * at the "type" key.
     */
    private String pluginType = "";

    private String pluginUrl = "";

    private String pluginInstalledIconUrl = "";

    /**
     * Read back through getPluginUninstalledIconDownloadUrl; createFromJson fills it from the same
     * "logo" value as pluginInstalledIconUrl.
     */
    private String mUninstallIconUrl = "";

    private String pluginDigest = "";

    private String pluginFileName = "";

    /**
     * Has no setter among the shown methods; it is carried through the parcel's boolean array and
     * printed by toString.
     */
    private boolean pluginEnable = false;

    private boolean pluginIsDownloading = false;

    private int pluginSort = -1;

    private String pluginPackage = "";

    private String pluginPatchUrl = "";

    private String pluginPatchSize = "";

    private int pluginOption = 0;

    private String pluginMD5 = "";

    /**
     * Holds the "descpics" array entries joined with commas and no trailing comma, e.g.
     * "a.png,b.png".
     */
    private String pluginDescImgUrl = "";

    /**
     * Defaults to -1, travels through the parcel, and is changed only through
     * setPluginPatchBaseVersion.
     */
    private int pluginPatchBaseVersion = -1;

    private boolean is_install = false;

    /**
     * Has no setter here; besides its initial null it is only set by the copy constructor, and it
     * is not written to the parcel.
     */
    private BitmapDrawable pluginLogo = null;

    /**
     * A stored flag set by setHasUpdate, the full constructor or the parcel; isHasUpdate(Context)
     * computes its answer fresh and never writes this field.
     */
    private boolean isHasUpdate = false;

    /**
     * Filled from androidInfo "version" in createFromJson; isHasUpdate(Context) treats it as the
     * newest available version code.
     */
    private int pluginVersionLatest = -1;


    /**
     * createFromJson and createFromParcel start from this constructor and then assign fields
     * directly, so every field begins at its initializer value.
     */
    public PluginInfo() {
        // XXX empty constructor,give it to information use!
    }

    /**
     * Sets only the code and the local version; every other field keeps its initializer.
     */
    public PluginInfo(long Plugincode, int pluginVersion) {
        plugincode = Plugincode;
        setVersion(pluginVersion);
    }

    /**
     * Copies most fields, but pluginVersionLatest, pluginFileVersion, pluginPatchBaseVersion,
     * pluginFileName, pluginEnable and pluginIsDownloading are not copied and keep their
     * initializers in the new object.
     */
    public PluginInfo(PluginInfo copySource) {
        plugincode = copySource.plugincode;
        pluginuid = copySource.pluginuid;
        // new String(...) throws NullPointerException if the copied source field is null, which is
        // possible after loading from the database or a parcel.
        pluginActionName = new String(copySource.pluginActionName);
        pluginName = new String(copySource.pluginName);
        pluginVersion = copySource.pluginVersion;
        pluginVersionName = new String(copySource.pluginVersionName);
        pluginSize = new String(copySource.pluginSize);
        pluginVersionDescription = new String(
                copySource.pluginVersionDescription);
        pluginDescShort = new String(copySource.pluginDescShort);
        pluginDescDetail = new String(copySource.pluginDescDetail);
        pluginType = new String(copySource.pluginType);
        pluginUrl = new String(copySource.pluginUrl);
        pluginInstalledIconUrl = new String(copySource.pluginInstalledIconUrl);
        mUninstallIconUrl = new String(copySource.mUninstallIconUrl);
        pluginDigest = new String(copySource.pluginDigest);
        pluginSort = copySource.pluginSort;

        // These strings are assigned by reference, unlike the new String copies above; a null
        // source value is carried over without error.
        pluginPackage = copySource.pluginPackage;
        pluginMD5 = copySource.pluginMD5;
        pluginPatchUrl = copySource.pluginPatchUrl;
        pluginPatchSize = copySource.pluginPatchSize;
        pluginOption = copySource.pluginOption;
        pluginDescImgUrl = copySource.pluginDescImgUrl;

        is_install = copySource.is_install;
        // The drawable is shared, not duplicated, so changes to it are seen through both objects.
        pluginLogo = copySource.pluginLogo;
        isHasUpdate = copySource.isHasUpdate;
    }

    /**
     * Sets only the action name and the local version; the code stays -1.
     */
    public PluginInfo(String PluginAction, int pluginVersion) {
        pluginActionName = PluginAction;
        setVersion(pluginVersion);
    }

    /**
     * Arguments are stored as given, including nulls; is_install, pluginVersionLatest,
     * pluginFileVersion and pluginPatchBaseVersion are not parameters and keep their initializers.
     */
    public PluginInfo(String PluginAction, long PluginCode, String pluginUid,
                      String pluginName, int pluginVersion, String pluginVersionName,
                      String pluginSize, String pluginVersionDesc,
                      String pluginDescShort, String pluginDescDetail,
                      String pluginType, String pluginUrl,
                      String pluginInstalledIconUrl, String pluginNotInstalledIconUrl,
                      String pluginDigest, int pluginsort, String pluginPackage,
                      String md5, String patchUrl, String patchSize, int option,
                      String descImgUrl, boolean hasUpdate) {
        plugincode = PluginCode;
        pluginuid = pluginUid;
        pluginActionName = PluginAction;
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
        this.pluginVersionName = pluginVersionName;
        this.pluginSize = pluginSize;
        this.pluginVersionDescription = pluginVersionDesc;
        this.pluginDescShort = pluginDescShort;
        this.pluginDescDetail = pluginDescDetail;
        this.pluginType = pluginType;
        this.pluginUrl = pluginUrl;
        this.pluginInstalledIconUrl = pluginInstalledIconUrl;
        // The parameter named for the not-installed icon ends up in mUninstallIconUrl.
        this.mUninstallIconUrl = pluginNotInstalledIconUrl;
        this.pluginDigest = pluginDigest;
        this.pluginSort = pluginsort;
        this.pluginPackage = pluginPackage;
        this.pluginMD5 = md5;
        this.pluginPatchUrl = patchUrl;
        this.pluginPatchSize = patchSize;
        this.pluginOption = option;
        this.pluginDescImgUrl = descImgUrl;
        this.isHasUpdate = hasUpdate;

    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // Some labels differ from field names: pluginDigest prints as pluginCertDigest and
        // pluginInstalledIconUrl as mInstalledPluginIconUrl; pluginFileName, pluginFileVersion and
        // pluginPatchBaseVersion are not included.
        builder.append("PluginInfo [pluginName=").append(pluginName)
                .append(", pluginActionName=").append(pluginActionName)
                .append(", plugincode=").append(plugincode)
                .append(", pluginuid=").append(pluginuid)
                .append(", pluginVersion=").append(pluginVersion)
                .append(", pluginVersionName=").append(pluginVersionName)
                .append(", pluginVersionLatest=").append(pluginVersionLatest)
                .append(", pluginVersionDescription=")
                .append(pluginVersionDescription)
                .append(", pluginDescShort=").append(pluginDescShort)
                .append(", pluginDescDetail=").append(pluginDescDetail)
                .append(", pluginSize=").append(pluginSize)
                .append(", pluginType=").append(pluginType)
                .append(", pluginUrl=").append(pluginUrl)
                .append(", mInstalledPluginIconUrl=")
                .append(pluginInstalledIconUrl)
                .append(", mUninstallIconUrl=").append(mUninstallIconUrl)
                .append(", pluginCertDigest=").append(pluginDigest)
                .append(", pluginEnable=").append(pluginEnable)
                .append(", pluginIsDownloading=").append(pluginIsDownloading)
                .append(", pluginSort=").append(pluginSort)
                .append(", pluginPackage=").append(pluginPackage)
                .append(", pluginPatchUrl=").append(pluginPatchUrl)
                .append(", pluginPatchSize=").append(pluginPatchSize)
                .append(", pluginOption=").append(pluginOption)
                .append(", pluginMD5=").append(pluginMD5)
                .append(", pluginDescImgUrl=").append(pluginDescImgUrl)
                .append(", is_install=").append(is_install)
                .append(", pluginLogo=").append(pluginLogo).append("]");
        return builder.toString();
    }

    public void setPluginDescImgUrl(String pluginDescImgUrl) {
        this.pluginDescImgUrl = pluginDescImgUrl;
    }

    public String getPluginFileName() {
        return pluginFileName;
    }

    public void setPluginFileName(String pluginFileName) {
        this.pluginFileName = pluginFileName;
    }

    public int getPluginFileVersion() {
        return pluginFileVersion;
    }

    public void setPluginFileVersion(int pluginFileVersion) {
        this.pluginFileVersion = pluginFileVersion;
    }

    /**
     * Defaults to 0, unlike the -1 used by the other version fields; the database loader fills it
     * from the downloadedfile_version column.
     */
    private int pluginFileVersion;

    public boolean getIs_install() {
        return this.is_install;
    }

    public int getPluginVersionLatest() {
        return pluginVersionLatest;
    }

    public void setPluginVersionLatest(int pluginVersionLatest) {
        this.pluginVersionLatest = pluginVersionLatest;
    }

    public void setIs_install(boolean is_install) {
        this.is_install = is_install;
    }

    /**
     * Returns only the stored flag, which can differ from what isHasUpdate(Context) reports for
     * the same object.
     */
    public boolean isHasUpdate() {
        return isHasUpdate;
    }

    /**
     * Compares the installed package version with the latest known version.
     */
    public boolean isHasUpdate(Context context) {
        boolean result = false;

        PackageInfo packageInfo = null;
        String pack = getPluginPackage();
        android.content.pm.PackageManager manager = context.getPackageManager();
        try {
            // Flag 0 asks for no optional package details, since only versionCode is read.
            packageInfo = manager.getPackageInfo(pack, 0);
            // Strictly lower means an update exists: installed 5 with latest 7 gives true, and
            // equal values give false; while pluginVersionLatest is still -1, any non-negative
            // versionCode gives false.
            if (packageInfo.versionCode < getPluginVersionLatest()) {
                result = true;
            } else {
                result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed is logged and reported as having no update, because
            // result is still false.
            MyLogger.getLogger("all").e("", e);
        }


        return result;
    }

    public void setHasUpdate(boolean isHasUpdate) {
        this.isHasUpdate = isHasUpdate;
    }

    public BitmapDrawable getPluginLogo() {
        return pluginLogo;
    }

    public String getPluginVersionName() {
        return pluginVersionName;
    }

    public void setPluginVersionName(String pluginVersionName) {
        this.pluginVersionName = pluginVersionName;
    }

    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    public int getPluginsort() {
        return pluginSort;
    }

    public void setPluginsort(int sort) {
        pluginSort = sort;
    }

    public long getPlugincode() {
        return plugincode;
    }

    public String getPluginuid() {
        return pluginuid;
    }

    public String getPluginActionName() {
        return pluginActionName;
    }

    public void setPluginActionName(String pluginActionName) {
        this.pluginActionName = pluginActionName;
    }

    public void setPlugincode(long Plugincode) {
        plugincode = Plugincode;
    }

    public void setPluginUid(String Pluginuid) {
        pluginuid = Pluginuid;
    }

    public String getPluginName() {
        return pluginName;
    }

    /**
     * Writes the same field as setPluginVersion; the two setters are interchangeable.
     */
    public void setVersion(int appVersion) {
        pluginVersion = appVersion;
    }

    public int getPluginVersion() {
        return pluginVersion;
    }

    /**
     * @param pluginVersion the pluginVersion to set
     */
    public void setPluginVersion(int pluginVersion) {
        this.pluginVersion = pluginVersion;
    }

    /**
     * @return the pluginVersionDescription
     */
    public String getPluginVersionDescription() {
        return pluginVersionDescription;
    }

    public void setPluginVersionDescription(String pluginVersionDescription) {
        this.pluginVersionDescription = pluginVersionDescription;
    }

    /**
     * @return the pluginUrl
     */
    public String getPluginUrl() {
        return pluginUrl;
    }

    /**
     * @param pluginUrl the pluginUrl to set
     */
    public void setPluginUrl(String pluginUrl) {
        this.pluginUrl = pluginUrl;
    }

    /**
     * @return the pluginInstalledIconUrl
     */
    public String getPluginInstalledIconUrl() {
        return pluginInstalledIconUrl;
    }

    public void setPluginInstalledIconUrl(String pluginInstalledIconUrl) {
        this.pluginInstalledIconUrl = pluginInstalledIconUrl;
    }

    /**
     * @return the pluginUninstalledIconDownloadUrl
     */
    public String getPluginUninstalledIconDownloadUrl() {
        return mUninstallIconUrl;
    }

    /**
     * @return the pluginDigest
     */
    public String getPluginDigest() {
        return pluginDigest;
    }

    /**
     * @param pluginDigest the pluginDigest to set
     */
    public void setPluginDigest(String pluginDigest) {
        this.pluginDigest = pluginDigest;
    }

    /**
     * @param pluginSize the pluginSize to set
     */
    public void setPluginSize(String pluginSize) {
        this.pluginSize = pluginSize;
    }

    /**
     * @return the pluginSize
     */
    public String getPluginSize() {
        return pluginSize;
    }

    /**
     * @return the pluginDescShort
     */
    public String getPluginDescShort() {
        return pluginDescShort;
    }

    public void setPluginDescShort(String pluginDescShort) {
        this.pluginDescShort = pluginDescShort;
    }

    /**
     * @return the pluginDescDetail
     */
    public String getPluginDescDetail() {
        return pluginDescDetail;
    }

    public void setPluginDescDetail(String pluginDescDetail) {
        this.pluginDescDetail = pluginDescDetail;
    }

    /**
     * @return the pluginType
     */
    public String getPluginUpdateType() {
        // Returns pluginType, the value that createFromJson defaults to "apk".
        return pluginType;
    }

    public String getPluginPackage() {
        return pluginPackage;
    }

    public void setPluginPackage(String PluginPackage) {
        this.pluginPackage = PluginPackage;
    }

    public void setPluginMD5(String pluginMD5) {
        this.pluginMD5 = pluginMD5;
    }

    public String getPluginMD5() {
        return this.pluginMD5;
    }

    public void setPluginPatchUrl(String pluginPatchUrl) {
        this.pluginPatchUrl = pluginPatchUrl;
    }

    public String getPluginPatchUrl() {
        return this.pluginPatchUrl;
    }

    public String getPluginPatchSize() {
        return this.pluginPatchSize;
    }

    public void setPluginPatchSize(String pluginPatchSize) {
        this.pluginPatchSize = pluginPatchSize;
    }

    public void setPluginOption(int option) {
        this.pluginOption = option;
    }

    public int getPluginOption() {
        return this.pluginOption;
    }

    public String getPluginDescImgUrl() {
        return this.pluginDescImgUrl;
    }


    /**
     * Returns a non-null object even on failure: any exception is logged and the fields assigned
     * so far are kept, so callers get a partly filled PluginInfo rather than an error.
     */
    public static PluginInfo createFromJson(JSONObject plugin) {
        PluginInfo p = new PluginInfo();
        try {
            // Each key is checked with has() before reading, so a missing key leaves the field at
            // its initializer instead of throwing.
            if (plugin.has("name"))
                p.pluginName = plugin.getString("name");
            if (plugin.has("code"))
                p.plugincode = plugin.getLong("code");
            if (plugin.has("digest"))
                p.pluginDigest = plugin.getString("digest");
            if (plugin.has("sort"))
                p.pluginSort = plugin.getInt("sort");
            if (plugin.has("md5"))
                p.pluginMD5 = plugin.getString("md5");
            if (plugin.has("option"))
                p.pluginOption = plugin.getInt("option");

            // Set before the "type" check so that a missing "type" key still yields "apk".
            p.pluginType = "apk";
            if (plugin.has("type"))
                p.pluginType = plugin.getString("type");

            if (plugin.has("desc_detail"))
                p.pluginDescDetail = plugin.getString("desc_detail");
            if (plugin.has("desc"))
                p.pluginDescShort = plugin.getString("desc");


            // Read without a has() check: a missing "androidInfo" object throws JSONException,
            // which jumps to the catch and leaves all androidInfo fields at their defaults.
            JSONObject aInfo = plugin
                    .getJSONObject("androidInfo");

            // Goes into pluginVersionLatest, not pluginVersion, so a JSON-built object keeps
            // pluginVersion at -1.
            if (aInfo.has("version"))
                p.pluginVersionLatest = aInfo.getInt("version");
            if (aInfo.has("action"))
                p.pluginActionName = aInfo.getString("action");
            if (aInfo.has("versionname"))
                p.pluginVersionName = aInfo.getString("versionname");
            if (aInfo.has("desc"))
                p.pluginVersionDescription = aInfo.getString("desc");
            if (aInfo.has("size"))
                p.pluginSize = aInfo.getString("size");
            if (aInfo.has("url"))
                p.pluginUrl = aInfo.getString("url");
            // Both icon URL fields take the same "logo" value.
            if (aInfo.has("logo"))
                p.pluginInstalledIconUrl = aInfo.getString("logo");
            if (aInfo.has("logo"))
                p.mUninstallIconUrl = aInfo.getString("logo");
            if (aInfo.has("pkg"))
                p.pluginPackage = aInfo.getString("pkg");
            if (aInfo.has("descpics")) {
                JSONArray j = aInfo.getJSONArray("descpics");
                StringBuffer sb = new StringBuffer();
                // Each element gets a comma after it; for ["a","b"] the buffer is "a,b," and the
                // trim below yields "a,b", while an empty array yields "".
                for (int i = 0; i < j.length(); i++) {
                    sb.append(j.get(i).toString() + ",");
                }
                // drop the trailing comma
                if (sb.length() > 0) {
                    p.pluginDescImgUrl = sb.toString().substring(0,
                            sb.length() - 1);
                } else {
                    p.pluginDescImgUrl = "";
                }
            }

            if (aInfo.has("patchurl"))
                p.pluginPatchUrl = aInfo.getString("patchurl");

            if (aInfo.has("patchsize"))
                p.pluginPatchSize = aInfo.getString("patchsize");

        } catch (Exception e) {
            // Catching Exception also covers type mismatches, such as a non-numeric "code", which
            // abort parsing of all later keys.
            MyLogger.getLogger("all").e(
                    "SAF-A Exception:Constants.EXCEPTION_SAF_PLUGININFO_CREATEPLUGININFO_JASONANALYZE");
            MyLogger.getLogger("all").e("", e);
        }
        return p;
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public int getPluginPatchBaseVersion() {
        return this.pluginPatchBaseVersion;
    }

    public void setPluginPatchBaseVersion(int value) {
        this.pluginPatchBaseVersion = value;
    }

    /**
     * Field order here must match createFromParcel exactly; pluginuid, pluginFileName and
     * pluginLogo are not written, so they arrive as "", "" and null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pluginName);
        dest.writeString(pluginActionName);
        dest.writeLong(plugincode);
        dest.writeInt(pluginVersion);
        dest.writeString(pluginVersionName);
        dest.writeString(pluginVersionDescription);
        dest.writeString(pluginDescShort);
        dest.writeString(pluginDescDetail);
        dest.writeString(pluginSize);
        dest.writeString(pluginType);
        dest.writeString(pluginUrl);
        dest.writeString(pluginInstalledIconUrl);
        dest.writeString(mUninstallIconUrl);
        dest.writeString(pluginDigest);
        dest.writeInt(pluginSort);

        // The four flags travel as one boolean array; index positions must match those read in
        // createFromParcel.
        boolean[] tmp = new boolean[4];
        tmp[0] = pluginEnable;
        tmp[1] = pluginIsDownloading;
        tmp[2] = is_install;
        tmp[3] = isHasUpdate;
        dest.writeBooleanArray(tmp);

        dest.writeString(pluginPackage);
        dest.writeString(pluginMD5);
        dest.writeString(pluginPatchUrl);
        dest.writeString(pluginPatchSize);
        dest.writeInt(pluginOption);
        dest.writeString(pluginDescImgUrl);

        // These three ints come last, so the reader must also read them last and in this order.
        dest.writeInt(pluginPatchBaseVersion);
        dest.writeInt(pluginVersionLatest);
        dest.writeInt(pluginFileVersion);
    }

    /**
     * Rebuilds an instance from a parcel written by writeToParcel, reading each value in the same
     * sequence.
     */
    public static final Creator<PluginInfo> CREATOR = new Creator<PluginInfo>() {
        public PluginInfo createFromParcel(Parcel source) {
            // Fields not present in the parcel keep their initializer values from this empty
            // constructor.
            PluginInfo p = new PluginInfo();
            p.pluginName = source.readString();
            p.pluginActionName = source.readString();
            p.plugincode = source.readLong();
            p.pluginVersion = source.readInt();
            p.pluginVersionName = source.readString();
            p.pluginVersionDescription = source.readString();
            p.pluginDescShort = source.readString();
            p.pluginDescDetail = source.readString();
            p.pluginSize = source.readString();
            p.pluginType = source.readString();
            p.pluginUrl = source.readString();
            p.pluginInstalledIconUrl = source.readString();
            p.mUninstallIconUrl = source.readString();
            p.pluginDigest = source.readString();
            p.pluginSort = source.readInt();

            boolean[] tmp = new boolean[4];
            // The array passed in must have the same length as the one written, four here, or the
            // read fails.
            source.readBooleanArray(tmp);
            p.pluginEnable = tmp[0];
            p.pluginIsDownloading = tmp[1];
            p.is_install = tmp[2];
            p.isHasUpdate = tmp[3];

            p.pluginPackage = source.readString();
            p.pluginMD5 = source.readString();
            p.pluginPatchUrl = source.readString();
            p.pluginPatchSize = source.readString();
            p.pluginOption = source.readInt();
            p.pluginDescImgUrl = source.readString();
            p.pluginPatchBaseVersion = source.readInt();
            p.pluginVersionLatest = source.readInt();
            p.pluginFileVersion = source.readInt();
            return p;
        }

        public PluginInfo[] newArray(int size) {
            return new PluginInfo[size];
        }
    };


    /**
     * Reads every row returned by db.selectAll() into clientPluginMap, adding to or replacing
     * entries already in the map; nothing is cleared first.
     */
    public static void loadPluginsFromLocalDB(SafRCSFrameworkDB db, HashMap<Long, PluginInfo> clientPluginMap) {
        String pluginAction, pluginName, pluginUid, pluginDescShort, pluginDescDetail;
        String pluginVersionName, pluginVersionDescreption;
        int pluginVersion, pluginSort, pluginOption, pluginFileVersion;
        String pluginUrl, pluginSize;
        String pluginType;
        String pluginInstalledIcon;
        String pluginUninstallIcon;
        String pluginDigest;
        String pluginPackage, pluginMD5, pluginPatchurl, pluginPatchSize;
        long pluginCode;
        String pluginDescImgUrl;
        // A null or empty cursor skips the loop and leaves the map unchanged.
        Cursor pluginCursor = db.selectAll();
        if (pluginCursor != null && pluginCursor.moveToFirst()) {
            do {
                // Each column is looked up by name, so a missing column throws
                // IllegalArgumentException and stops the load partway.
                pluginAction = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_action"));
                pluginName = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_name"));
                pluginCode = pluginCursor.getLong(pluginCursor
                        .getColumnIndexOrThrow("plugin_code"));
                pluginUid = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_uid"));
                pluginVersion = pluginCursor.getInt(pluginCursor
                        .getColumnIndexOrThrow("plugin_version"));
                pluginVersionName = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_version_name"));
                pluginSize = pluginCursor
                        .getString(pluginCursor
                                .getColumnIndexOrThrow("plugin_size"));
                pluginVersionDescreption = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_descreption"));
                pluginDescShort = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_desc_short"));
                pluginDescDetail = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_desc_detail"));
                pluginType = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_type"));
                pluginUrl = pluginCursor
                        .getString(pluginCursor
                                .getColumnIndexOrThrow("plugin_url"));
                pluginInstalledIcon = pluginCursor
                        .getString(pluginCursor
                                .getColumnIndexOrThrow("plugin_installed_icon_url"));
                pluginUninstallIcon = pluginCursor
                        .getString(pluginCursor
                                .getColumnIndexOrThrow("plugin_not_installed_icon_url"));
                pluginDigest = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_digest"));
                pluginSort = pluginCursor.getInt(pluginCursor
                        .getColumnIndexOrThrow("plugin_sort"));
                pluginPackage = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_package"));
                pluginMD5 = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_md5"));
                pluginPatchurl = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_patch_url"));
                pluginPatchSize = pluginCursor.getString(pluginCursor
                        .getColumnIndexOrThrow("plugin_patch_size"));

                pluginOption = pluginCursor.getInt(pluginCursor
                        .getColumnIndexOrThrow("plugin_option"));

                pluginDescImgUrl = pluginCursor
                        .getString(pluginCursor
                                .getColumnIndexOrThrow("plugin_desc_img_url"));

                pluginFileVersion = pluginCursor.getInt(pluginCursor
                        .getColumnIndexOrThrow("downloadedfile_version"));


                // hasUpdate is passed as false, and pluginVersionLatest is left at -1, so a
                // freshly loaded object never reports an update until updated from JSON or a
                // setter.
                PluginInfo localPluginInfo = new PluginInfo(pluginAction, pluginCode,
                        pluginUid, pluginName, pluginVersion, pluginVersionName,
                        pluginSize, pluginVersionDescreption, pluginDescShort,
                        pluginDescDetail, pluginType, pluginUrl, pluginInstalledIcon,
                        pluginUninstallIcon, pluginDigest, pluginSort,
                        pluginPackage, pluginMD5, pluginPatchurl, pluginPatchSize,
                        pluginOption, pluginDescImgUrl, false);

                // The downloaded file version is not a constructor parameter, so it is set
                // separately here.
                localPluginInfo.setPluginFileVersion(pluginFileVersion);

                // A later row with the same plugin_code replaces the earlier one in the map.
                clientPluginMap.put(pluginCode, localPluginInfo);
            } while (pluginCursor.moveToNext());
        }
        // Closes the cursor after the loop, also when no rows were read.
        if (pluginCursor != null && !pluginCursor.isClosed()) {
            pluginCursor.close();
        }
    }

}
