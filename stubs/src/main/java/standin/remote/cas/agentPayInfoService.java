// Stand-in for the cash application's agent-pay service: the payers held in the stand-in entity cas_agentpayinfo.
package standin.remote.cas;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.data.Store;

public class agentPayInfoService {
    /** The distinct payer ids of cas_agentpayinfo, in id order. */
    public List<Long> getPayer() {
        List<Long> payers = new ArrayList<>();
        for (DynamicObject info : Store.get().loadAll("cas_agentpayinfo")) {
            long payer = info.getLong("payer_id");
            if (payer != 0L && !payers.contains(payer)) {
                payers.add(payer);
            }
        }
        return payers;
    }
}
