/*
 * Serializes one chunk of a file together with a fixed 270-byte descriptor (name, file size, chunk
 * count, chunk index and chunk length) and parses it back. The sender fills the fields through
 * setters and calls toByteArray. fromByteArray validates the lengths and the chunk index before it
 * reads the payload.
 */
package com.selsatix.shalouandroid.datastruct;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class CommonFileData {
    /**
     * 30000 fits in the short chunkSize field, whose maximum is 32767.
     */
    public static final int MAX_CHUNK_SIZE = 30000; // 分片最大内容大小

    /**
     * Fixed 256-byte, zero-filled name slot; shorter names leave trailing zero bytes.
     */
    private byte[] fileName = new byte[256];
    private int fileSize;
    /**
     * Defaults to 1, describing a single-chunk file unless setTotalChunks is called.
     */
    private int totalChunks = 1;
    private int chunkID;
    private short chunkSize;
    private byte[] chunkData;

    /*
    --------------------------------------------------------------------
    | FileName |  FileSize | TotalChunks | ChunkID  | ChunkSize | data |
    --------------------------------------------------------------------
    | 256      |  4        |  4          | 4        | 2         | X    |
    --------------------------------------------------------------------
     */

    public byte[] toByteArray() {
        // 计算总长度
        int totalLength = 256 + 4 + 4 + 4 + 2 + chunkSize;

        // chunkSize and chunkData are set separately and must agree: a longer chunkData throws
        // BufferOverflowException, and a shorter one leaves zero bytes at the end. E.g. chunkSize
        // 100 gives a 370-byte array.
        ByteBuffer buffer = ByteBuffer.allocate(totalLength);

        // 写入字段
        buffer.put(fileName);
        buffer.putInt(fileSize);
        buffer.putInt(totalChunks);
        buffer.putInt(chunkID);
        buffer.putShort(chunkSize);
        buffer.put(chunkData);

        return buffer.array();
    }

    public static CommonFileData fromByteArray(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        CommonFileData commonFileData = new CommonFileData();

        // 读取字段
        if (buffer.remaining() < commonFileData.fileName.length)
            throw new IllegalArgumentException("CommonFileData反序列化失败，无法读取文件名");
        buffer.get(commonFileData.fileName);

        if (buffer.remaining() < 4 + 4 + 4 + 2)
            throw new IllegalArgumentException("CommonFileData反序列化失败，数据长度不足");

        commonFileData.fileSize = buffer.getInt();
        commonFileData.totalChunks = buffer.getInt();
        commonFileData.chunkID = buffer.getInt();

        // Rejects chunk indices outside 0..totalChunks-1; e.g. totalChunks 3 accepts IDs 0, 1 and
        // 2.
        if (commonFileData.totalChunks <= 0
                || commonFileData.chunkID < 0
                || commonFileData.chunkID >= commonFileData.totalChunks)
            throw new IllegalArgumentException("CommonFileData反序列化失败，无效的分片信息");

        commonFileData.chunkSize = buffer.getShort();

        // Bytes after the declared chunk are ignored, since only chunkSize bytes are read.
        if (commonFileData.chunkSize < 0 || commonFileData.chunkSize > buffer.remaining())
            throw new IllegalArgumentException("CommonFileData反序列化失败，无效的分片大小");

        Log.d("CommonFileData", "反序列化：" + commonFileData.chunkID + commonFileData.chunkSize);

        byte[] content = new byte[commonFileData.chunkSize];

        buffer.get(content);

        commonFileData.chunkData = Arrays.copyOf(content, commonFileData.chunkSize);

        return commonFileData;
    }

    public void setFileName(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int maxNameLength = 256;
        // Names longer than 256 UTF-8 bytes are cut at 256 bytes.
        int nameLength = Math.min(nameBytes.length, maxNameLength);
        System.arraycopy(nameBytes, 0, this.fileName, 0, nameLength);
    }
    public String getFileName() {
        // trim() strips the zero padding because it drops every leading and trailing char up to
        // U+0020; e.g. "a.txt" stored as 5 bytes plus 251 zeros reads back as "a.txt".
        return new String(this.fileName, StandardCharsets.UTF_8).trim();
    }

    public int getFileSize() { return fileSize; }
    public void setFileSize(int size) { this.fileSize = size; }

    public int getTotalChunks() { return totalChunks; }
    public void setTotalChunks(int totalChunks) { this.totalChunks = totalChunks; }

    public int getChunkID() { return chunkID; }
    public void setChunkID(int id) { this.chunkID = id; }

    public short getChunkSize() { return chunkSize; }
    public void setChunkSize(short size) { this.chunkSize = size; }

    public byte[] getChunkData() { return chunkData; }
    public void setChunkData(byte[] data) {
        int contentLength = data.length;
        // Copies the data but leaves chunkSize unchanged; chunkSize only changes through
        // setChunkSize.
        chunkData = new byte[contentLength];
        System.arraycopy(data, 0, this.chunkData, 0, contentLength);
    }

}
