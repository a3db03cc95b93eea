package cm.android.custom.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cm.android.app.global.Protocol;
import cm.android.common.http.HttpUtil;
import cm.android.mdmrcs.Tag;
import cm.android.util.MapUtil;
import cm.android.util.ObjectUtil;

import com.alibaba.fastjson.JSON;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests to the MDM server: a JSON POST {"type": "&lt;protocol type&gt;", "body": {...}} to
 * Tag.URL, answered by a JSON map whose "code" is 0 on success.
 */
public class MdmHttp {

    private static final Logger logger = LoggerFactory.getLogger("MdmHttp");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Handler mainHandler;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public MdmHttp(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void exec(Protocol.ServerProtocal protocol, Map<String, Object> body, final BaseHttpListener listener) {
        final Map<String, Object> request = ObjectUtil.newHashMap();
        request.put(Protocol.TYPE, protocol.getTypeValue());
        request.put(Protocol.BODY, body);
        final String url = Tag.URL;
        synchronized (this) {
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    final Map<String, String> headers = ObjectUtil.newHashMap();
                    Map<String, Object> response = null;
                    Throwable error = null;
                    try {
                        byte[] bytes = HttpUtil.post(url, "application/json; charset=UTF-8",
                                JSON.toJSONString(request).getBytes(UTF8), headers);
                        response = (Map<String, Object>) JSON.parseObject(new String(bytes, UTF8), Map.class);
                        int code = response == null ? Protocol.NOT_LOGIN : MapUtil.getInt(response, Protocol.CODE);
                        if (code != Protocol.SUCCESS) {
                            error = new IllegalStateException("code = " + code);
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                    logger.info("url = " + url + ", response = " + response);
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    final Map<String, Object> result = response;
                    final Throwable failure = error;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (failure == null) {
                                listener.onSuccess(headers, result);
                            } else {
                                listener.onFailure(failure, result);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Drops the requests still running or waiting; their listeners are not called.
     */
    public synchronized void cancel() {
        executor.shutdownNow();
    }
}
