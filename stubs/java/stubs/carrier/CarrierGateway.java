package stubs.carrier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the mobile operator's number gateway (not reachable here), shared by China Mobile's
 * one-click SDK stand-in and the evdavan server stand-in: the SDK gets a one-time token for the
 * SIM's phone number, and the server exchanges that token for the number, once.
 */
public final class CarrierGateway {
    private static final Map<String, String> phones = new HashMap<>();

    private CarrierGateway() {
    }

    public static synchronized String issueToken(String phone) {
        String token = UUID.randomUUID().toString().replace("-", "");
        phones.put(token, phone);
        return token;
    }

    /** The phone number a token stands for, or null for a token not issued or already used. */
    public static synchronized String takePhone(String token) {
        return token == null ? null : phones.remove(token);
    }
}
