// Stand-in for the host platform's confirm callback: the callback id and the plug-in that answers it.
package kd.bos.form;

public class ConfirmCallBackListener {
    private final String callBackId;
    private final String pluginName;

    public ConfirmCallBackListener(String callBackId, String pluginName) {
        this.callBackId = callBackId;
        this.pluginName = pluginName;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getPluginName() {
        return pluginName;
    }
}
