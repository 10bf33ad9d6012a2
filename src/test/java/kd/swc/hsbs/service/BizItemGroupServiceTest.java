/*
 * Tests BizItemGroupService's submit checks for numeric and date ranges, and how getBizItemMaxSize
 * reads its limit from bos_customparam.
 */
package kd.swc.hsbs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import standin.data.Loader;

class BizItemGroupServiceTest {
    private final BizItemGroupService service = new BizItemGroupService();

    @Test
    void rangesAreInclusiveWithOpenBoundsAndEmptyValuesPassing() {
        BigDecimal one = BigDecimal.ONE;
        BigDecimal ten = BigDecimal.TEN;
        // Bounds are inclusive and compared by value: 10.00 passes against 10 despite the
        // different scale.
        assertTrue(service.checkSubmitValueRange(one, ten, new BigDecimal("10.00")));
        assertFalse(service.checkSubmitValueRange(one, ten, new BigDecimal("0.99")));
        // A null bound leaves only its own side open: 10.5 still fails against max 10, and 0 still
        // fails against min 1.
        assertFalse(service.checkSubmitValueRange(null, ten, new BigDecimal("10.5")));
        assertFalse(service.checkSubmitValueRange(one, null, BigDecimal.ZERO));
        // An empty value passes any range.
        assertTrue(service.checkSubmitValueRange(one, ten, null));
        // Equal bounds pass, and a first bound above the second fails.
        assertTrue(service.checkSubmitMaxAndMinVal(ten, ten));
        assertFalse(service.checkSubmitMaxAndMinVal(ten, one));

        Date start = new Date(1000);
        Date end = new Date(2000);
        // Date ranges follow the same rules: the end instant itself passes, one millisecond later
        // fails, and with no end a date before the start still fails.
        assertTrue(service.checkSubmitDateRange(start, end, end));
        assertFalse(service.checkSubmitDateRange(start, end, new Date(2001)));
        assertFalse(service.checkSubmitDateRange(start, null, new Date(999)));
        assertTrue(service.checkSubmitDateRange(start, end, null));
        assertTrue(service.checkSubmitStartAndEndDate(start, start));
        assertFalse(service.checkSubmitStartAndEndDate(end, start));
    }

    /**
     * Loads only the given custom parameter rows, then reads the limit.
     */
    private static int maxSize(String rows) {
        Loader.fresh("{\"bos_customparam\": [" + rows + "]}");
        return BizItemGroupService.getBizItemMaxSize();
    }

    @Test
    void maxSizeIsTheParameterOrOneHundred() {
        assertEquals(50, maxSize("{\"key\": \"SWC_HSBS_BIZITEMGROUP_MAX_SIZE\", \"value\": \"50\"}"));
        // An empty or non-numeric value, or no row with the key, falls back to 100.
        assertEquals(100, maxSize("{\"key\": \"SWC_HSBS_BIZITEMGROUP_MAX_SIZE\", \"value\": \"\"}"));
        assertEquals(100, maxSize("{\"key\": \"SWC_HSBS_BIZITEMGROUP_MAX_SIZE\", \"value\": \"abc\"}"));
        assertEquals(100, maxSize("{\"key\": \"OTHER\", \"value\": \"7\"}"));
    }
}
