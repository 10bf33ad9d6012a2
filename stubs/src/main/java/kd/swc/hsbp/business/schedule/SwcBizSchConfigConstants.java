// Stand-in for the salary platform's schedule-plan configuration constants: preset use-object ids.
package kd.swc.hsbp.business.schedule;

public class SwcBizSchConfigConstants {
    /** The hsbp_schuseobj row of the calculation task templates. */
    public static final Long PRE_DATA_CAL_TASK_TPL = 1010L;
}
