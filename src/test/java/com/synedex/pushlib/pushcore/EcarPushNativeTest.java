/*
 * Feeds packets built by EcarPush.WrapPackage straight into the native unwrapper, with a Recorder
 * in place of the client, and checks what comes out. It covers fields kept byte for byte, packets
 * split across reads or joined in one read, refused headers, repeats flagged through passdata, and
 * the filter of seen packets saved to and read from a file.
 */
package com.synedex.pushlib.pushcore;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.synedex.pushlib.EcarPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class EcarPushNativeTest {

    /** Records what the native library hands to the client */
    static class Recorder extends EcarPushClient {
        final List<String> got = new ArrayList<>();

        @Override
        public void jniUnwrapPackageFinsih(byte cmd, byte[] cid, int cidLen, byte[] body, int bodyLen, boolean passdata) {
            // One line per callback: command, cid length and cid, body length and body, passdata.
            got.add(cmd + " " + cidLen + ":" + new String(cid, UTF_8) + " " + bodyLen + ":" + new String(body, UTF_8)
                    + " " + passdata);
        }
    }

    private final Recorder recorder = new Recorder();
    private final String key = UUID.randomUUID().toString();

    private static byte[] wrap(int cmd, long id, String cid, String body) {
        // Lengths are given in UTF-8 bytes, not chars, so multibyte text keeps its true length.
        return EcarPush.WrapPackage((byte) cmd, id, cid, cid.getBytes(UTF_8).length, body, body.getBytes(UTF_8).length);
    }

    private static long newId() {
        // A random id for each wrapped packet, so packets of separate tests differ.
        return UUID.randomUUID().getMostSignificantBits();
    }

    @Test
    public void wrappedPacketUnwrapsToTheSameFields() {
        String body = "{\"_content\":\"你好, push \uD83D\uDE00\"}";
        assertTrue(EcarPush.UnwrapPackageAll(wrap(6, newId(), "cid-1", body), recorder, key));
        // Lengths come back in bytes: the two Chinese characters take 3 bytes each and the emoji
        // 4, more than the string's char count.
        assertEquals(Arrays.asList("6 5:cid-1 " + body.getBytes(UTF_8).length + ":" + body + " true"), recorder.got);
    }

    @Test
    public void packetCutAcrossReadsAndPacketsInOneReadEachArriveOnceWhole() {
        byte[] first = wrap(17, newId(), "", "{\"a\":1}");
        byte[] second = wrap(18, newId(), "c", "{\"b\":2}");
        // rest holds all of first but its first 10 bytes, then the whole of second, so one read
        // finishes one packet and carries another.
        byte[] rest = new byte[first.length - 10 + second.length];
        System.arraycopy(first, 10, rest, 0, first.length - 10);
        System.arraycopy(second, 0, rest, first.length - 10, second.length);

        EcarPush.UnwrapPackageAll(Arrays.copyOf(first, 10), recorder, key);
        // Ten bytes are not a whole packet, so nothing is delivered yet.
        assertTrue(recorder.got.isEmpty());
        EcarPush.UnwrapPackageAll(rest, recorder, key);
        assertEquals(Arrays.asList("17 0: 7:{\"a\":1} true", "18 1:c 7:{\"b\":2} true"), recorder.got);
    }

    @Test
    public void impossibleHeaderIsRefusedAndDropped() {
        assertFalse(EcarPush.UnwrapPackageAll(new byte[30], recorder, key));
        // Only this packet is recorded, so the refused bytes were not kept to spoil later reads.
        EcarPush.UnwrapPackageAll(wrap(20, newId(), "", "{}"), recorder, key);
        assertEquals(Arrays.asList("20 0: 2:{} true"), recorder.got);
    }

    @Test
    public void repeatedPacketIsPassedWithPassdataFalse() {
        byte[] packet = wrap(6, newId(), "", "{}");
        EcarPush.UnwrapPackageAll(packet, recorder, key);
        EcarPush.UnwrapPackageAll(packet, recorder, key);
        assertEquals(Arrays.asList("6 0: 2:{} true", "6 0: 2:{} false"), recorder.got);
    }

    @Test
    public void savedFilterReadBackRemembersAPacket() throws Exception {
        File file = File.createTempFile("bloom", ".bin");
        byte[] packet = wrap(6, newId(), "", "{}");
        EcarPush.UnwrapPackageAll(packet, recorder, key);
        assertTrue(EcarPush.SaveBloomFile(file.getPath().getBytes(UTF_8)));

        // A new filter forgets the packet, so the later false can only come from the file read
        // back.
        EcarPush.InitBloom(100000);
        assertTrue(EcarPush.ReadBloomFile(file.getPath().getBytes(UTF_8)));
        EcarPush.UnwrapPackageAll(packet, recorder, key);
        // Index 1, because index 0 is the first unwrap, made before saving.
        assertEquals("6 0: 2:{} false", recorder.got.get(1));
        assertFalse(EcarPush.ReadBloomFile((file.getPath() + ".missing").getBytes(UTF_8)));
        file.delete();
    }
}
