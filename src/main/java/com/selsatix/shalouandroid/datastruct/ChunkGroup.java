/*
 * Collects numbered pieces of one payload and joins them back together once every piece has
 * arrived. Callers add chunks and set the expected total in either order, poll isComplete, then
 * call assembleData; reset returns the group to its empty state for reuse.
 */
package com.selsatix.shalouandroid.datastruct;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;

// 存储同一文件的分片
public class ChunkGroup {
    private int totalChunks = -1;
    private int receivedChunks = 0;
    private final SparseArray<byte[]> chunkMap = new SparseArray<>();

    public void addChunk(int chunkID, byte[] data) {
        if (chunkID < 0 || (totalChunks > 0 && chunkID >= totalChunks)) {
            return;
        }
        // A repeated chunk ID keeps the first data and is not counted again, so receivedChunks
        // counts distinct IDs.
        if (chunkMap.get(chunkID) == null) {
            chunkMap.put(chunkID, data);
            receivedChunks++;
        }
    }

    public boolean isComplete() {
        return totalChunks > 0 && receivedChunks == totalChunks;
    }

    public void setTotalChunks(int totalChunks) {
        this.totalChunks = totalChunks;
    }

    public byte[] assembleData() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // SparseArray keeps keys sorted ascending, so chunks are written in ID order; while
        // totalChunks is still -1 every key fails the range check and the result is empty.
        for (int i = 0; i < chunkMap.size(); i++) {
            int chunkID = chunkMap.keyAt(i);
            if (chunkID < 0 || chunkID >= totalChunks) {
                continue;
            }
            byte[] chunkData = chunkMap.valueAt(i);
            if (chunkData != null) {
                output.write(chunkData, 0, chunkData.length);
            }
        }
        return output.toByteArray();
    }

    public void reset() {
        chunkMap.clear();
        receivedChunks = 0;
        totalChunks = -1;
    }
}
