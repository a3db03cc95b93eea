package cm.android.custom.http;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answer of one MdmHttp request, delivered on the main thread.
 */
public abstract class BaseHttpListener {

    private static final Logger logger = LoggerFactory.getLogger("MdmHttp");

    protected abstract void onSuccess(Map<String, String> headers, Map<String, Object> responseMap);

    /**
     * @param responseMap the server's answer, null when none came
     */
    protected void onFailure(Throwable error, Map<String, Object> responseMap) {
        logger.error("request failed, response = " + responseMap, error);
    }
}
