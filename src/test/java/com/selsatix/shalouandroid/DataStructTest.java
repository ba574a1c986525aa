/*
 * Checks the byte-level codecs without a network: CommonData framing, CommonFileData chunk records
 * and ChunkGroup reassembly. Each codec is round-tripped, then fed broken input that must raise
 * IllegalArgumentException. ChunkGroup is also driven through out-of-range, duplicate and
 * out-of-order chunks.
 */
package com.selsatix.shalouandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selsatix.shalouandroid.datastruct.ChunkGroup;
import com.selsatix.shalouandroid.datastruct.CommonData;
import com.selsatix.shalouandroid.datastruct.CommonDataType;
import com.selsatix.shalouandroid.datastruct.CommonFileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DataStructTest {
    @Test
    public void commonDataFramesAndRejectsBrokenFrames() {
        byte[] frame = new CommonData(CommonDataType.PC_APPLICATION_ICON_QUERY.getValue(), new byte[]{1, 2, 3}).toByteArray();
        // The frame layout is a 0xAA header, a two-byte big-endian type (0x2022 here), a two-byte
        // big-endian length (3), the content and a 0xBB footer, 9 bytes in all.
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x20, 0x22, 0x00, 0x03, 1, 2, 3, (byte) 0xBB}, frame);
        CommonData parsed = CommonData.fromByteArray(frame);
        assertEquals(CommonDataType.PC_APPLICATION_ICON_QUERY, CommonDataType.fromValue(parsed.getDataType()));
        assertArrayEquals(new byte[]{1, 2, 3}, parsed.getDataContent());
        // An unknown type value maps to NULL_DATA rather than failing.
        assertEquals(CommonDataType.NULL_DATA, CommonDataType.fromValue((short) 0x7777));

        // Five bytes cannot hold a header, type, length and footer together; the next frame
        // declares 9 content bytes but carries none.
        assertThrows(IllegalArgumentException.class, () -> CommonData.fromByteArray(new byte[5]));
        assertThrows(IllegalArgumentException.class, () -> CommonData.fromByteArray(new byte[]{(byte) 0xAA, 0, 0, 0, 9, (byte) 0xBB}));
        byte[] badHeader = frame.clone();
        badHeader[0] = 0;
        assertThrows(IllegalArgumentException.class, () -> CommonData.fromByteArray(badHeader));
        byte[] badFooter = frame.clone();
        // Index 8 is the footer byte for this 3-byte content.
        badFooter[8] = 0;
        assertThrows(IllegalArgumentException.class, () -> CommonData.fromByteArray(badFooter));
    }

    /**
     * Builds a serialized chunk. fileSize is fixed at 100 whatever the data, and the chunk size
     * comes from the string length, which equals the UTF-8 byte count only for ASCII inputs like
     * the ones used here.
     */
    private static byte[] chunk(int total, int id, String data) {
        CommonFileData fileData = new CommonFileData();
        fileData.setFileName("Backup.json");
        fileData.setFileSize(100);
        fileData.setTotalChunks(total);
        fileData.setChunkID(id);
        fileData.setChunkSize((short) data.length());
        fileData.setChunkData(data.getBytes(StandardCharsets.UTF_8));
        return fileData.toByteArray();
    }

    @Test
    public void commonFileDataRoundTripsAndChecksChunkFields() {
        CommonFileData parsed = CommonFileData.fromByteArray(chunk(3, 2, "abc"));
        assertEquals("Backup.json", parsed.getFileName());
        assertEquals(100, parsed.getFileSize());
        assertEquals(3, parsed.getTotalChunks());
        assertEquals(2, parsed.getChunkID());
        assertEquals("abc", new String(parsed.getChunkData(), StandardCharsets.UTF_8));

        // Zero-filled buffers of 200 and 260 bytes are refused. So are a chunk ID that is not
        // below the total, a total of zero, and a record cut one byte short.
        assertThrows(IllegalArgumentException.class, () -> CommonFileData.fromByteArray(new byte[200]));
        assertThrows(IllegalArgumentException.class, () -> CommonFileData.fromByteArray(new byte[260]));
        assertThrows(IllegalArgumentException.class, () -> CommonFileData.fromByteArray(chunk(2, 2, "abc")));
        assertThrows(IllegalArgumentException.class, () -> CommonFileData.fromByteArray(chunk(0, 0, "abc")));
        byte[] truncated = chunk(1, 0, "abc");
        assertThrows(IllegalArgumentException.class, () -> CommonFileData.fromByteArray(java.util.Arrays.copyOf(truncated, truncated.length - 1)));
    }

    @Test
    public void chunkGroupJoinsChunksInIdOrder() {
        ChunkGroup group = new ChunkGroup();
        // A chunk added before the total is known is kept, but it cannot make the group complete.
        group.addChunk(1, "world".getBytes(StandardCharsets.UTF_8));
        assertFalse(group.isComplete());
        group.setTotalChunks(2);
        // A second chunk with ID 1 does not replace the stored "world", and ID 5 lies outside
        // 0..1, so it does not count toward completion.
        group.addChunk(1, "again".getBytes(StandardCharsets.UTF_8));
        group.addChunk(5, "stray".getBytes(StandardCharsets.UTF_8));
        assertFalse(group.isComplete());
        // Data is joined by ID, not by arrival order: ID 0, added last, still comes first.
        group.addChunk(0, "hello ".getBytes(StandardCharsets.UTF_8));
        assertTrue(group.isComplete());
        assertEquals("hello world", new String(group.assembleData(), StandardCharsets.UTF_8));

        // reset empties the group; afterwards it is incomplete again and assembleData returns zero
        // bytes.
        group.reset();
        assertFalse(group.isComplete());
        assertEquals(0, group.assembleData().length);
    }
}
