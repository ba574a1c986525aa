/*
 * Packs a typed byte payload into a frame of 1-byte header, 2-byte type, 2-byte length, content
 * and 1-byte footer, and parses such a frame back. toByteArray writes the fields in layout order.
 * fromByteArray checks the sizes first and the header and footer markers last, then rebuilds an
 * instance through the length constructor and the setters.
 */
package com.selsatix.shalouandroid.datastruct;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class CommonData {
    private static final byte FRAME_HEADER = (byte) 0xAA;
    private static final byte FRAME_FOOTER = (byte) 0xBB;

    private short dataType;
    private short dataLength;
    private byte[] dataContent;

    /*
    ------------------------------------------------------------
    | Header | DataType | DataLength | DataContent  | Footer  |
    ------------------------------------------------------------
    | 1 byte | 2 bytes  | 2 bytes    | variable     |  1 byte |
    ------------------------------------------------------------
     */

    public CommonData(short type, byte[] data) {
        int contentLength = data.length;
        this.dataType = type;
        this.dataContent = new byte[contentLength];
        this.dataLength = (short) contentLength;
        if (data != null) {
            // Copies rather than keeps the caller's array, so later changes to it do not alter
            // this frame.
            System.arraycopy(data, 0, dataContent, 0, contentLength);
        }
    }

    /**
     * Only sizes the content buffer; type and length stay 0 until the setters run, as they do in
     * fromByteArray.
     */
    public CommonData(short dataContentLength) {
        this.dataContent = new byte[dataContentLength];
    }

    public byte[] toByteArray() {
        // 计算总长度
        int totalLength = 1 + 2 + 2 + dataLength + 1; // header(1) + type(2) + length(2) + content + footer(1)

        // Six fixed bytes plus the content, e.g. 10 content bytes give a 16-byte frame; ByteBuffer
        // writes the shorts big-endian by default.
        ByteBuffer buffer = ByteBuffer.allocate(totalLength);

        // 写入帧头
        buffer.put(FRAME_HEADER);

        // 写入数据类型
        buffer.putShort(dataType);

        // 写入内容长度
        buffer.putShort(dataLength);

        // 写入内容
        buffer.put(dataContent);

        // 写入帧尾
        buffer.put(FRAME_FOOTER);

        return buffer.array();
    }

    public static CommonData fromByteArray(byte[] bytes) throws IllegalArgumentException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Six bytes is the smallest valid frame, one with empty content.
        if (buffer.remaining() < 1 + 2 + 2 + 1)
            throw new IllegalArgumentException("数据长度不足：" + buffer.remaining());

        // 读取帧头
        byte header = buffer.get();

        // 读取数据类型
        short type = buffer.getShort();

        // 读取内容长度
        short length = buffer.getShort();
        // After the 5 leading bytes are read, the content and the footer byte must both fit in
        // what remains; e.g. an 8-byte input leaves 3, so length may be at most 2. Bytes after the
        // footer are ignored.
        if (length < 0 || length + 1 > buffer.remaining())
            throw new IllegalArgumentException("无效的内容长度：" + length);

        // 读取内容
        byte[] content = new byte[length];
        buffer.get(content);

        // 读取帧尾
        byte footer = buffer.get();

        // 安全校验
        if (header != FRAME_HEADER) throw new IllegalArgumentException("无效的帧头：" + header);
        if (footer != FRAME_FOOTER) throw new IllegalArgumentException("无效的帧尾：" + footer);

        // 构造对象
        CommonData commonData = new CommonData(length);
        commonData.setDataType(type);
        commonData.setDataLength(length);
        // setDataContent also rewrites dataLength from the content array, which here equals the
        // length already set.
        commonData.setDataContent(content);
        return commonData;
    }

    // getter/setter
    public void setDataType(short type) { this.dataType = type; }
    public short getDataType() { return this.dataType; }
    public  void setDataLength(short dataLength) { this.dataLength = dataLength; }
    public short getDataLength() { return this.dataLength; }
    public void setDataContent(byte[] content) {
        int contentLength = content.length;
        this.dataContent = new byte[contentLength];
        this.dataLength = (short) contentLength;
        if (content != null) {
            this.dataContent = Arrays.copyOf(content, contentLength);
        }
    }
    public byte[] getDataContent() { return this.dataContent; }
}
