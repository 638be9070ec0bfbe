/*
 * Checks that a public key set with setPublicKey makes the SDK encrypt what it sends. The start
 * request is marked encrypted, and the AES key and IV arrive RSA-wrapped in meta event 28. Log
 * text in event 13 and screenshot bodies sent to addEncryptedScreenshot are AES/CBC ciphertext,
 * while plain addScreenshot requests and view-tree events 23 are not sent. The first test unwraps
 * the key with its own private key and decrypts both payloads. The second feeds two keys the SDK
 * cannot use and expects plain logs, with one meta event 29 per session and none of type 28.
 */
package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.lanviza.LanviZaServer;

/** Public-key encryption: meta 28 keys, encrypted logs and screenshots, the encrypted start param; a bad key falls back. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncryptionTest extends SdkTestBase {

    private static Map<?, ?> data(Map<String, Object> event) {
        return (Map<?, ?>) event.get("data");
    }

    private List<Map<String, Object>> logs(String tag) {
        // Keeps only the event-13 entries whose data tag matches, in the order the server returns
        // them.
        return server.events(13).stream().filter(e -> tag.equals(data(e).get("tag"))).toList();
    }

    @Test
    public void logsAndScreenshotsAreEncryptedWithTheKeysSent() throws Exception {
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View content = new View(activity);
        content.setBackgroundColor(Color.BLUE);
        activity.setContentView(content);
        server.options = "video,recordViewTree";
        lanviza.setPublicKey(Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded()));
        begin();
        lanviza.ulog("Checkout", "card 4111");

        assertEquals("1", server.sessions().get(0).params.get("encrypted"));
        waitUntil(() -> !server.requests("addEncryptedScreenshot").isEmpty() && !logs("Checkout").isEmpty(), 30000);
        Cipher rsaOut = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaOut.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[][] keyIv = new byte[2][];
        for (int i = 0; i < 2; i++) {
            // Each wrapped value is Base64 of RSA ciphertext whose plaintext is itself Base64,
            // hence a decode on both sides of doFinal; index 0 reads the key and index 1 the IV.
            String wrapped = (String) data(server.metaEvents(28).get(0)).get(i == 0 ? "aesKey" : "aesIv");
            keyIv[i] = Base64.getDecoder().decode(rsaOut.doFinal(Base64.getDecoder().decode(wrapped)));
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv[0], "AES"), new IvParameterSpec(keyIv[1]));

        Map<?, ?> log = data(logs("Checkout").get(0));
        assertEquals(true, log.get("encrypted"));
        assertEquals("card 4111", new String(aes.doFinal(Base64.getDecoder().decode((String) log.get("text"))), StandardCharsets.UTF_8));
        // The same Cipher is used again after the log's doFinal, which returns it to its
        // initialized state, so the screenshot body decrypts with the same key and IV.
        byte[] jpeg = aes.doFinal(server.requests("addEncryptedScreenshot").get(0).body);
        // A decrypted JPEG must begin with the two-byte start-of-image marker, so matching it
        // shows the decryption was right.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, new byte[]{jpeg[0], jpeg[1]});
        lanviza.stop();
        // Meta event 19 closes the final flush, so once it is there the absence checks below see
        // everything the session sent.
        waitUntil(() -> !server.metaEvents(19).isEmpty(), 20000);
        assertTrue(server.requests("addScreenshot").isEmpty());
        assertTrue(server.events(23).isEmpty()); // no view tree while encrypting
    }

    /** A 256-bit RSA key as X.509 DER: it parses, but cannot wrap the AES key (KeyPairGenerator makes none this small). */
    private static String undersizedKey() {
        // The product of two 128-bit primes is a 255- or 256-bit modulus, so n.toByteArray gives
        // 32 or 33 bytes including any sign byte.
        BigInteger n = BigInteger.probablePrime(128, new SecureRandom()).multiply(BigInteger.probablePrime(128, new SecureRandom()));
        byte[] alg = der(0x30, new byte[]{6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 13, 1, 1, 1, 5, 0});
        byte[] rsa = der(0x30, cat(der(2, n.toByteArray()), der(2, new byte[]{1, 0, 1})));
        // The bit string's value starts with one zero byte, its count of unused bits, followed by
        // the RSA key sequence.
        return Base64.getEncoder().encodeToString(der(0x30, cat(alg, der(3, cat(new byte[1], rsa)))));
    }

    /**
     * Tag, then a single length byte, then the value: this only encodes lengths under 128, which
     * holds here, since the whole key comes to about 60 bytes.
     */
    private static byte[] der(int tag, byte[] value) { return cat(new byte[]{(byte) tag, (byte) value.length}, value); }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    public void badKeysFallBackToPlainData() {
        // Two keys the SDK cannot use; each session logs its own key as text, so the plain logs
        // show which round they came from.
        String[] keys = {"bm90IGEga2V5", undersizedKey()};
        for (String key : keys) {
            // A fresh instance for each key, so no key or session state carries over from the
            // first round into the second.
            lanviza = newSdk();
            lanviza.setPublicKey(key);
            begin();
            lanviza.ulog("Checkout", key);
            lanviza.stop();
        }
        waitUntil(() -> server.metaEvents(19).size() == 2, 20000);
        // Log text is Base64 even when it is not encrypted, so it is decoded before comparing it
        // with the keys in order.
        List<String> logged = logs("Checkout").stream().map(e -> new String(Base64.getDecoder().decode((String) data(e).get("text")))).toList();
        assertEquals(List.of(keys), logged);
        // One meta event 29 for each unusable key, and no type 28 at all.
        assertEquals(2, server.metaEvents(29).size());
        assertTrue(server.metaEvents(28).isEmpty());
    }
}
