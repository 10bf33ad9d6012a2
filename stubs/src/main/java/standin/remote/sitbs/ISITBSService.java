// Stand-in for the social-insurance base application's service: the app-country relations of the stand-in entity sitbs_appcountryrel.
package standin.remote.sitbs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.data.Store;

public class ISITBSService {
    /** Every row of sitbs_appcountryrel, in id order. */
    public List<DynamicObject> getAppcountryrelInfo() {
        return Store.get().loadAll("sitbs_appcountryrel");
    }
}
