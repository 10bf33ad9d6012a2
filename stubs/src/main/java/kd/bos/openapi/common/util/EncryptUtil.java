// Stand-in for the host platform's open-API secret codec: a stored secret is plain Base64 of its text.
package kd.bos.openapi.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncryptUtil {
    /** The text of a stored secret (Base64 of its UTF-8 bytes). */
    public static String decode(String stored) {
        return new String(Base64.getDecoder().decode(stored.trim()), StandardCharsets.UTF_8);
    }
}
