package com.syvilor.carlink;

import java.io.IOException;

/**
 * Receives each frame that CarLinkCommnication reads: its type and its payload, which is
 * datas[offset..offset+len).
 */
public interface ICarLinkProtocolRecv {
    void onRecvProtocol(int cmd, byte[] datas, int offset, int len) throws IOException;
}
