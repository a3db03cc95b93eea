package com.evrerel.ercs.plugincenterplat.callback;

import com.evrerel.ercs.plugincenterplat.plugincenter.PluginInfo;

import java.util.List;

/**
 * Callback for one plugin search; success and error are the two alternative outcomes.
 */
public interface SearchCallback {

    /**
     * 插件搜索有成功结果时被调用，否则执行{@link #onError(String)}回调。
     *
     * @param plugins 返回数据中的插件列表
     */
    void onSuccess(List<PluginInfo> plugins);

    /**
     * 异常情况下的回调
     *
     * @param errorMsg 异常信息
     */
    void onError(String errorMsg);

}
