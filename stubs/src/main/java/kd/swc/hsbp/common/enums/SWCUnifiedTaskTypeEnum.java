// Stand-in for the salary platform's asynchronous task types.
package kd.swc.hsbp.common.enums;

public enum SWCUnifiedTaskTypeEnum {
    SWC_HSAS_COMMONASYNCTASK
}
