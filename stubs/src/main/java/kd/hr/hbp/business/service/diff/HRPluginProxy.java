// Stand-in for the HR platform's extension-point proxy: a call goes to the replacements registered
// for the interface (java.util.ServiceLoader, META-INF/services), or else to the default plug-in.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultPlugin;
    private final Class<T> type;

    HRPluginProxy(T defaultPlugin, Class<T> type) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
    }

    public List<Object> callReplaceIfPresent(Function<T, Object> call) {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        if (plugins.isEmpty()) {
            plugins.add(defaultPlugin);
        }
        List<Object> results = new ArrayList<>();
        plugins.forEach(plugin -> results.add(call.apply(plugin)));
        return results;
    }
}
