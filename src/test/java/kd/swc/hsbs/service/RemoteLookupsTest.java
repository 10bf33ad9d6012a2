/*
 * Checks two lookups that read other applications' data: the payer ids of cas_agentpayinfo and the
 * app-to-country rows of sitbs_appcountryrel.
 */
package kd.swc.hsbs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbs.business.agencypay.AgencyPayMService;
import standin.data.Loader;

class RemoteLookupsTest {
    @Test
    void payerIdsAndAppCountryRowsComeFromTheRemoteApplications() {
        Loader.fresh("""
                {"cas_agentpayinfo": [{"id": 1, "payer": 1001}, {"id": 2, "payer": 1002}, {"id": 3, "payer": 1001}],
                 "bd_country": [{"id": 7, "number": "CN"}],
                 "sitbs_appcountryrel": [{"id": 5, "app": "hsas", "country": 7}, {"id": 6, "app": "sitbs", "country": 7}]}
                """);
        // Payer 1001 appears twice but is returned once, ahead of 1002.
        assertEquals(List.of(1001L, 1002L), AgencyPayMService.getAgentPayIdList());
        List<DynamicObject> rows = new TaxCountryInfoPullService().getTaxCountryInfo();
        // Rows for both apps come back, with the country number read through the country
        // reference.
        assertEquals("hsas CN, sitbs CN", rows.stream().map(row -> row.getString("app") + " " + row.getString("country.number"))
                .collect(Collectors.joining(", ")));
    }
}
