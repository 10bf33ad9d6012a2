// Stand-in for the HR platform's extension-point proxy factory: a proxy over the default plug-in
// and the replacements registered for the extension point's interface.
package kd.hr.hbp.business.service.diff;

public class HRPlugInProxyFactory {
    public static <T> HRPluginProxy<T> create(T defaultPlugin, Class<T> type, String extPoint, Object filter) {
        return new HRPluginProxy<>(defaultPlugin, type);
    }
}
