/*
 * JWTHelper round trip: a signed payload parses back only with the same key and an intact
 * signature, giving "-" otherwise, and a token without exactly three dot parts gives "".
 */
package com.bravazo.mod.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JWTHelperTest {

    private static final String KEY = "secret" + "device-1";

    @Test
    public void signedPayloadComesBackOnlyWithItsSignature() throws Exception {
        String payload = "{\"token\":\"t1\",\"deviceId\":\"device-1\"}";
        String jwt = JWTHelper.generateJWTString(KEY, payload);

        assertEquals(payload, JWTHelper.parseJWT(KEY, jwt));
        assertEquals("-", JWTHelper.parseJWT("other" + "device-1", jwt));
        String[] parts = jwt.split("\\.");
        // Dropping the first signature character and appending "A" keeps the length but changes
        // the signature.
        assertEquals("-", JWTHelper.parseJWT(KEY, parts[0] + "." + parts[1] + "." + parts[2].substring(1) + "A"));
    }

    @Test
    public void tokenWithoutThreePartsIsEmpty() {
        assertEquals("", JWTHelper.parseJWT(KEY, "abc.def"));
        assertEquals("", JWTHelper.parseJWT(KEY, "a.b.c.d"));
    }
}
