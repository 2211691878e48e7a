/*
 * Builds and checks HS256 tokens shaped header.payload.signature, where the signature is an
 * HMAC-SHA256 over the first two base64url segments, keyed by a shared secret. generateJWTString
 * encodes a fixed header and the given payload and then signs them. parseJWT splits a token,
 * recomputes the signature and returns the decoded payload when it matches. Failures come back as
 * marker strings rather than exceptions, so callers must check the returned text.
 */
package com.bravazo.mod.network;

import com.bravazo.mod.logutils.LogUtils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public class JWTHelper {

    public static String sharedKey = "YOUR_SHARED_KEY";
    public static String mixpanelKey = "YOUR_MIXPANEL_TOKEN";
    public static String pusherKey = "YOUR_PUSHER_KEY";

    /**
     * Turns the decoded bytes into a String using the platform default charset.
     */
    public static String base64Decode(String stringToDecode) {
        byte[] decodedBytes = Base64.decodeBase64 (stringToDecode);
        return new String(decodedBytes);
    }
    public static String parseJWT(String sharedSecurityKey, String jwtString) {
        // split takes a regex, hence the escaped dot. Trailing empty segments are dropped, so
        // "a.b." yields two parts and returns "".
        String[] data = jwtString.split("\\.");
        if (data.length != 3) return "";

        String headerString = data[0];
        String payLoadString = data[1];
        String signature = data[2];


        // The signature is computed over the segments as received, still base64url-encoded, which
        // is how generateJWTString signs.
        String inputStr = headerString +"."+payLoadString;
        // Validate Signature;

        try {
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secretKey = new SecretKeySpec(sharedSecurityKey.getBytes(), "HmacSHA256");
            sha256HMAC.init(secretKey);
            String validStr = Base64.encodeBase64URLSafeString(sha256HMAC.doFinal(inputStr.getBytes()));

            // A mismatch returns "-", which differs from the "" returned for a wrong segment count
            // or an exception.
            if (!validStr.equals(signature)) {
                return "-";
            }
            return base64Decode(payLoadString);

        } catch (Exception ex) {
            LogUtils.log(JWTHelper.class.getName()+  ex.getMessage());
        }
        return "";
    }
    public static String generateJWTString(String sharedSecurityKey, String payload) throws JSONException {
        JSONObject header = new JSONObject();
        header.put("alg","HS256");
        header.put("typ", "JWT");
        String headerString = header.toString();

        byte[] headerArray = headerString.getBytes();
        byte[] payloadArray = payload.getBytes();

        // Header and payload are each base64url-encoded without padding, then joined with a dot.
        String inputStr = Base64.encodeBase64URLSafeString(headerArray) + "." + Base64.encodeBase64URLSafeString(payloadArray);
        String outStr = "";
        try {
            Mac sha256HMAC = Mac.getInstance("HmacSHA256");

            SecretKeySpec secretKey = new SecretKeySpec(sharedSecurityKey.getBytes(), "HmacSHA256");
            sha256HMAC.init(secretKey);

            String  signature = Base64.encodeBase64URLSafeString(sha256HMAC.doFinal(inputStr.getBytes()));
            outStr = inputStr + "." + signature;
        } catch (Exception e) {

        }
        // Stays "" if creating or initialising the MAC throws.
        return outStr;

    }
}
