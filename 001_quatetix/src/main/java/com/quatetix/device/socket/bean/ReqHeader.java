/*
 * Builds the header of a request from a total length, a command value and a serial number taken
 * from a counter shared across the JVM. It writes these out in that order as the bytes of three
 * ints.
 */
package com.quatetix.device.socket.bean;

import com.quatetix.util.Bytes;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 定义编码命令协议的请求序号
 */
public class ReqHeader {
    protected int nTotalLength; // 组总长度 = 头部组 + 数据组
    protected int nTaskSN; // 请求序号
    protected int nCommand; // 命令值

    /**
     * This counter is shared by every instance. getAndIncrement hands out 1, 2, 3 and so on
     * atomically, so headers built on different threads still get distinct serial numbers until
     * the int wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger count = new AtomicInteger(1);

    public ReqHeader(int nTotalLength, int nCommand) {
        this.nTotalLength = nTotalLength;
        this.nCommand = nCommand;
        this.nTaskSN = count.getAndIncrement();
    }

    public int getTotalLength() {
        return this.nTotalLength;
    }

    public int getnTaskSN() {
        return this.nTaskSN;
    }

    /**
     * The order here is length, then serial, then command, and the receiving side must read the
     * fields in that order.
     */
    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(Bytes.int2bytes(nTotalLength));
            out.write(Bytes.int2bytes(nTaskSN));
            out.write(Bytes.int2bytes(nCommand));
        } catch (Exception e) {

        }
        return out.toByteArray();
    }

}
