// Stand-in for the host platform's form operation: its operation options.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    private final OperateOption option;

    public FormOperate(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }
}
