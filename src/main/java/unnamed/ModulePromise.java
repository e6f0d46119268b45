package unnamed;

import java.util.List;
import java.util.Map;

/**
 * The promise through which the host (the app's script bridge) receives the outcome of one call;
 * the host hands it in, so the module holds no implementation of it.
 */
public interface ModulePromise {
    void resolve(Object value);

    void resolveList(List list);

    void resolveMap(Map map);

    void reject(String code, String message, Throwable throwable);
}
