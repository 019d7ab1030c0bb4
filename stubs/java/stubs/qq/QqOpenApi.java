package stubs.qq;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for QQ's open API (not reachable here), shared by the QQ SDK stand-in, which gets an
 * access token for the signed-in user's open id, and the evdavan server stand-in, which asks whose
 * token it is, as the real server asks QQ.
 */
public final class QqOpenApi {
    private static final Map<String, String> openIds = new HashMap<>();

    private QqOpenApi() {
    }

    public static synchronized String issueToken(String openId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        openIds.put(token, openId);
        return token;
    }

    /** The open id of the user a token was issued for, or null for a token not issued. */
    public static synchronized String openIdOf(String token) {
        return token == null ? null : openIds.get(token);
    }
}
