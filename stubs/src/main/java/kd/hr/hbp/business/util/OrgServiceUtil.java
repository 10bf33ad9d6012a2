// Stand-in for the HR platform's organization helper: the HR root is the stand-in org (bos_org) with no parent.
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import standin.data.Store;

public class OrgServiceUtil {
    /** The org of bos_org that has no parent (the lowest id if several), or null when there is none. */
    public static Long getHRRootOrgId() {
        for (DynamicObject org : Store.get().loadAll("bos_org")) {
            if (org.getLong("parent_id") == 0L) {
                return org.getLong("id");
            }
        }
        return null;
    }
}
