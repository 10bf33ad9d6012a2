// Stand-in for the salary platform's fetch-item check result: a code ("0" ok, "1" cycle,
// "2" too deep, "3" used elsewhere, "4" unlinked) and the names it concerns.
package kd.swc.hsbp.common.vo;

import java.util.ArrayList;
import java.util.List;

public class FetchItemCheckResultVo {
    private final String code;
    private final List<String> names;

    public FetchItemCheckResultVo(String code) {
        this(code, new ArrayList<>());
    }

    public FetchItemCheckResultVo(String code, List<String> names) {
        this.code = code;
        this.names = names;
    }

    public String getCode() {
        return code;
    }

    public List<String> getNames() {
        return names;
    }
}
