// Stand-in for the salary platform's field copy: "x.id" copies the reference id of x.
package kd.swc.hsbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class SWCBaseUtils {
    public static void copyFieldId(DynamicObject dest, DynamicObject src, String[] fields) {
        for (String field : fields) {
            String name = field.endsWith(".id") ? field.substring(0, field.length() - 3) : field;
            dest.set(name, field.endsWith(".id") ? src.get(name + "_id") : src.get(name));
        }
    }
}
