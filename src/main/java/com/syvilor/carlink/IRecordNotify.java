package com.syvilor.carlink;

/**
 * Receives each buffer that AudioRecorderUtils captures; only its first len bytes are valid.
 */
public interface IRecordNotify {
    void recordDatas(byte[] datas, int len);
}
