/*
 * Reassembles frames from a byte stream and turns them into listener callbacks. feedByte runs a
 * state machine over the shared fields. It looks for two 0xAA bytes, then a length byte, then
 * stores the payload in buffer, then checks the check bytes. A 7-byte payload uses a CRC-16, while
 * 4- and 32-byte payloads use a one-byte inverted sum; other lengths are dropped. processBuffer
 * parses an accepted frame into a short value, connection parameters or a Telemetry record. For
 * telemetry it also tracks repeated readings in history and closes the device after ten frames in
 * which they did not change together.
 */
package app.decoder;

import app.crc.Crc16;
import app.crc.ResultHistory;
import app.link.model.ConnectParams;
import app.link.model.Telemetry;
import app.util.log.BleLog;
import app.callback.BleManager;
import app.link.callback.DataListener;

// 协议解包器：byte[] -> 帧 -> Telemetry/ConnectParams，并做假连接检测（manager.closeDevice）
public class PacketDecoder implements ConnectConfig {

    // 属性
    public int state = 1;
    /**
     * Starts from the length byte and grows by one per extension byte in states 7 and 8, so an
     * extended frame reaches processBuffer as 36 or 39 bytes.
     */
    public int payloadLength;
    public int payloadPos;
    /**
     * Running sum of the payload bytes; its low byte, inverted, must equal the check byte of a 4-
     * or 32-byte frame.
     */
    public int checksum;
    public int crcHigh;
    /**
     * Large enough for the longest payload, 255 bytes from the length byte, or 39 with extensions.
     */
    public byte[] buffer = new byte[1024];
    public ResultHistory history = new ResultHistory();
    public DataListener listener;
    public BleManager manager;
    public String address;
    public int lastChecksum;

    // 构造器
    public PacketDecoder(DataListener listener, BleManager manager, String address) {
        this.listener = listener;
        this.manager = manager;
        this.address = address;
    }

    // 核心：逐字节喂入
    public synchronized int feedByte(byte data) {
        switch (state) {
            case 1: // 等待第一个帧头 0xAA
                if ((data & 0xFF) == 0xAA) {
                    state = 2;
                }
                return 0;

            case 2: // 等待第二个帧头 0xAA
                if ((data & 0xFF) == 0xAA) {
                    state = 3;
                } else {
                    state = 1;
                }
                return 0;

            case 3: // 负载长度
                payloadLength = data & 0xFF;
                payloadPos = 0;
                checksum = 0;
                state = 4;
                return 0;

            case 4: // 负载
                buffer[payloadPos++] = data;
                checksum += data & 0xFF;
                if (payloadPos >= payloadLength) {
                    state = 5;
                }
                return 0;

            case 5: // 校验字节（7字节帧为CRC高字节）
                if (payloadLength == 7) {
                    crcHigh = data & 0xFF;
                    state = 6;
                    return 0;
                }
                if (payloadLength == 32 || payloadLength == 4) {
                    lastChecksum = data & 0xFF;
                    // Example: the 4-byte payload 0x80 0x02 0x01 0x00 sums to 0x83, so the check
                    // byte must be 0x7C.
                    if (lastChecksum != ((~checksum) & 0xFF)) {
                        state = 1;
                        return -2;
                    }
                    // 4字节帧：校验通过即处理
                    if (payloadLength == 4) {
                        state = 1;
                        processBuffer();
                        return 1;
                    }
                    // A valid 32-byte frame waits one more byte to see whether an extension
                    // follows.
                    state = 7;
                    return 0;
                }
                // UNKNOWN: ignore, back to IDLE
                state = 1;
                return 0;

            case 6: // CRC低字节
                state = 1;
                // state is already 1, so a mismatch only drops the frame.
                int[] crc = Crc16.crc16(buffer, payloadLength);
                if (crc[0] == crcHigh && crc[1] == (data & 0xFF)) {
                    processBuffer();
                    return 1;
                }
                return -2;

            case 7: // 32字节帧后的扩展数据（第32~35字节）
                // After a 32-byte frame, a byte other than 6 ends the frame and is consumed
                // without being checked as a header. A 6 starts a 4-byte block stored at positions
                // 32 to 35.
                if (payloadPos == 32 && (data & 0xFF) != 6) {
                    state = 1;
                    processBuffer();
                    return 1;
                }
                payloadLength++;
                buffer[payloadPos++] = data;
                if (payloadPos >= 36) {
                    state = 8;
                    return 0;
                }
                return 0;

            case 8: // 扩展数据（第36~38字节）
                // At position 36, a byte other than 8 ends the frame after the first block. An 8
                // adds a 3-byte block at 36 to 38, which processBuffer reads as type 8 followed by
                // code and extra.
                if (payloadPos == 36 && (data & 0xFF) != 8) {
                    state = 1;
                    processBuffer();
                    return 1;
                }
                payloadLength++;
                buffer[payloadPos++] = data;
                if (payloadPos >= 39) {
                    state = 1;
                    processBuffer();
                    return 1;
                }
                return 0;
        }

        return 0;
    }

    // 辅助函数：三个字节转成一个int数字
    public final int pack24(int high, int mid, int low) {
        // Example: 0x01, 0x02, 0x03 give 0x010203, which is 66051.
        int value = (high << 16) | (mid << 8) | low;
        return value & 0xffffff;
    }

    // 真正处理数据
    public final void processBuffer() {
        int idx = 0;
        int type, valueLen, val;
        int v0 = 0, v1 = 0, v2 = 0, v3 = 0, v4 = 0, v5 = 0, v6 = 0, v7 = 0;
        int status = 0, r1 = 0, r2 = 0, r3 = 0, r4 = 0, code = 0, extra = 0;

        // 循环处理每个字节
        while (idx < payloadLength) {
            // 取出类型（标识符）
            type = buffer[idx++] & 0xFF;
            // 如果还不到一堆数的长度
            if (payloadLength < 32) {
                // 4字节帧：0x80 + 子类型，子类型2带一个有符号16位数
                if (payloadLength == 4 && type == 0x80) {
                    type = buffer[idx++] & 0xFF;
                    if (type == 2) {
                        // The high byte is not masked, so its sign carries into val: the bytes
                        // 0xFF 0x38 give -200.
                        val = buffer[idx++] << 8 | buffer[idx++] & 0xFF;
                        if (val > 32768) {
                            val -= 65536;
                        }
                        if (listener != null) {
                            listener.onShortValue(address, val);
                            state = 1;
                            return;
                        }
                    } else {
                        idx += type;
                    }
                // 连接参数：固定取帧的第1~6字节
                } else if (payloadLength == 7 && type == 0x03) {
                    // 三个参数
                    short retryCount = (short)(buffer[1] << 8 & 0xff00 | buffer[2] & 0xFF);
                    // Each parameter is read big-endian from fixed offsets 1-2, 3-4 and 5-6,
                    // independent of idx.
                    short timeoutMs = (short)(buffer[3] << 8 & 0xff00 | buffer[4] & 0xFF);
                    short intervalMs = (short)(buffer[5] << 8 & 0xff00 | buffer[6] & 0xFF);
                    // 封装
                    ConnectParams params = new ConnectParams();
                    params.retryCount = retryCount;
                    params.timeoutMs = timeoutMs;
                    params.intervalMs = intervalMs;
                    if (listener != null) {
                        listener.onConnectParams(address, params);
                        state = 1;
                        return;
                    }
                    return;
                }
                // Any other short frame, or a 4-byte frame with no listener, consumes its bytes
                // one per iteration without a callback.
                continue;
            }
            // 类型大于0x7F时后跟变长
            valueLen = 1;
            // Only types above 0x7F carry a length byte; smaller types take one value byte.
            if (payloadLength >= 32 && type > 0x7F) {
                valueLen = buffer[idx++] & 0xFF;
            }
            // 按照变长直接取数
            switch (type) {
                case 2:
                    status = buffer[idx] & 0xFF;
                    idx += valueLen;
                    break;
                case 4:
                    r1 = buffer[idx] & 0xFF;
                    idx += valueLen;
                    break;
                case 5:
                    r2 = buffer[idx] & 0xFF;
                    idx += valueLen;
                    break;
                case 6:
                    r3 = buffer[idx] & 0xFF;
                    idx += valueLen;
                    break;
                case 7:
                    r4 = buffer[idx] & 0xFF;
                    idx += valueLen;
                    break;
                case 3:
                    val = buffer[idx];
                    idx += valueLen;
                    break;
                // Type 8 always reads two bytes, code then extra, regardless of valueLen.
                case 8:
                    code = buffer[idx++] & 0xFF;
                    extra = buffer[idx++] & 0xFF;
                    break;
                // When the length does not match, idx stays on the first value byte, and the next
                // iteration reads that byte as a type.
                case 133:
                    if (valueLen == 3) {
                        idx += valueLen;
                    }
                    break;
                case 132:
                    if (valueLen == 5) {
                        idx += valueLen;
                    }
                    break;
                case 131:
                    // Eight big-endian 24-bit readings of three bytes each.
                    if (valueLen == 24) {
                        v0 = pack24(buffer[idx] & 0xFF,
                                buffer[idx + 1] & 0xFF,
                                buffer[idx + 2] & 0xFF);
                        v1 = pack24(buffer[idx + 3] & 0xFF,
                                buffer[idx + 4] & 0xFF,
                                buffer[idx + 5] & 0xFF);
                        v2 = pack24(buffer[idx + 6] & 0xFF,
                                buffer[idx + 7] & 0xFF,
                                buffer[idx + 8] & 0xFF);
                        v3 = pack24(buffer[idx + 9] & 0xFF,
                                buffer[idx + 10] & 0xFF,
                                buffer[idx + 11] & 0xFF);
                        v4 = pack24(buffer[idx + 12] & 0xFF,
                                buffer[idx + 13] & 0xFF,
                                buffer[idx + 14] & 0xFF);
                        v5 = pack24(buffer[idx + 15] & 0xFF,
                                buffer[idx + 16] & 0xFF,
                                buffer[idx + 17] & 0xFF);
                        v6 = pack24(buffer[idx + 18] & 0xFF,
                                buffer[idx + 19] & 0xFF,
                                buffer[idx + 20] & 0xFF);
                        v7 = pack24(buffer[idx + 21] & 0xFF,
                                buffer[idx + 22] & 0xFF,
                                buffer[idx + 23] & 0xFF);
                    }
                    idx += valueLen;
                    break;
            }
            // Without a listener, nothing is emitted and the false-connection check is skipped.
            if (idx >= payloadLength && listener != null) {
                Telemetry telemetry = new Telemetry();
                telemetry.value0 = v0;
                telemetry.value1 = v1;
                telemetry.value2 = v2;
                telemetry.value3 = v3;
                telemetry.value4 = v4;
                telemetry.value5 = v5;
                telemetry.value6 = v6;
                telemetry.value7 = v7;
                telemetry.status = status;
                telemetry.reading1 = r1;
                telemetry.reading2 = r2;
                telemetry.reading3 = r3;
                telemetry.reading4 = r4;
                telemetry.code = code;
                telemetry.extra = extra;
                listener.onTelemetry(address, telemetry);
                state = 1;
                // 连续10帧读数未同时变化，判定为假连接
                boolean falseConnection;
                // A nonzero status resets the run. With status 0, the pair r1, r2 is stored at
                // history.count, and the run restarts only if both values differ from the previous
                // entry. Ten frames in a row, for example with the same r1 and a varying r2, close
                // the device. Indices 0 to 9 are written, so the history arrays need at least ten
                // slots.
                if (status != 0) {
                    history.count = 0;
                    falseConnection = false;
                } else {
                    history.keys[history.count] = r1;
                    history.values[history.count] = r2;
                    if (history.count > 0 && history.keys[history.count - 1] != r1 && history.values[history.count - 1] != r2) {
                        history.count = 0;
                        falseConnection = false;
                    } else {
                        history.count++;
                        if (history.count >= 10) {
                            history.count = 0;
                            falseConnection = true;
                        } else {
                            falseConnection = false;
                        }
                    }
                }
                // 判定为假连接，通知Manager处理
                if (falseConnection && manager != null) {
                    BleLog.log("test", "假连接");
                    manager.closeDevice(address);
                }
                return;
            }
        }
    }

    // 处理接收的数组 -> 逐字节调用feedByte
    public void feedBytes(byte[] data) {
        for (byte b : data) {
            feedByte(b);
        }
    }
}
