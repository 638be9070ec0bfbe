/*
 * Checks attachFile against LanviZaServer. A file given before the session waits until one starts,
 * and each upload carries the session token and the file name. The per-session limits on file
 * count and file size also apply. The file helper makes files of exact sizes in the app's files
 * dir, and the assertions read what the server recorded.
 */
package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.lanviza.LanviZaServer;

/** Attach a file: multipart attachFile on the collector and meta 23 with its url; at most 5 files of at most 15 MiB a session. */
public class AttachmentTest extends SdkTestBase {

    /**
     * setLength fixes the size first, then the name is written at the start. A size below the
     * name's length grows to fit it, so notes.txt with size 0 ends up as its 9 name bytes.
     */
    private File file(String name, long size) throws Exception {
        File f = new File(app.getFilesDir(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            r.setLength(size);
            r.write(name.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void fileAttachedBeforeSessionIsUploadedWhenItStarts() throws Exception {
        File f = file("notes.txt", 0);
        lanviza.attachFile(f);
        begin();

        waitUntil(() -> !server.metaEvents(23).isEmpty(), 15000);
        LanviZaServer.Request r = server.requests("attachFile").get(0);
        String token = server.sessions().get(0).token;
        assertEquals(token, r.param("sessionToken"));
        assertEquals("notes.txt", r.param("name"));
        assertArrayEquals(Files.readAllBytes(f.toPath()), r.parts.get("file").bytes);
        // The reported url is the server url, then files, the session token and the file name.
        assertEquals(server.url() + "files/" + token + "/notes.txt", ((Map<?, ?>) server.metaEvents(23).get(0).get("data")).get("url"));

        lanviza.attachFile(file("README", 0)); // a name with no extension keeps it whole
        waitUntil(() -> server.requests("attachFile").size() == 2, 15000);
        assertEquals("README", server.requests("attachFile").get(1).param("name"));
    }

    @Test
    public void atMostFiveFilesOfAtMost15MiB() throws Exception {
        begin();
        // 15 * 1048576 + 1 is 15728641 bytes, one byte over the limit, so this file is skipped;
        // max.bin at exactly 15728640 bytes is kept.
        lanviza.attachFile(file("big.bin", 15 * 1048576 + 1));
        lanviza.attachFile(file("max.bin", 15 * 1048576));
        for (int i = 0; i < 5; i++) lanviza.attachFile(file("log.txt", 10));

        waitUntil(() -> server.metaEvents(23).size() == 5, 60000);
        // Six files qualify: max.bin and five log.txt. This short wait gives a sixth upload the
        // chance to appear, which the list below then rules out.
        waitUntil(() -> server.requests("attachFile").size() > 5, 3000); // a sixth would follow in order
        List<String> names = new ArrayList<>();
        for (LanviZaServer.Request r : server.requests("attachFile")) names.add(r.param("name"));
        // Repeated names get -0, -1 and -2 inserted before the extension. The fifth log.txt would
        // be the sixth file, so it is not sent.
        assertEquals(List.of("max.bin", "log.txt", "log-0.txt", "log-1.txt", "log-2.txt"), names);
        assertEquals(15 * 1048576, server.requests("attachFile").get(0).parts.get("file").bytes.length);

        lanviza.stop(); // the cap is per session
        begin();
        lanviza.attachFile(file("log.txt", 10));
        waitUntil(() -> server.metaEvents(23).size() == 6, 15000);
        // In the new session the same name goes out again without a suffix.
        assertEquals("log.txt", server.requests("attachFile").get(5).param("name"));
    }
}
