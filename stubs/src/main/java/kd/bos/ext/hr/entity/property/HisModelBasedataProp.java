// Stand-in for the host platform's reference to a history-model basedata.
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

public class HisModelBasedataProp extends BasedataProp {
    public HisModelBasedataProp(String name, String baseEntityId) {
        super(name, "hisref", baseEntityId);
    }
}
