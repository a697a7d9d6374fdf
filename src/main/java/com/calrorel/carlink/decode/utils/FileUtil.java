/*
 * Appends bytes or text to the file at a path, creating it when it is missing; failures are
 * printed and not passed to the caller.
 */
package com.calrorel.carlink.decode.utils;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Appends to files, for dumping the video stream while debugging.
 */
public class FileUtil {
    public static void writeByteFileAdd(byte[] datas, String path) {
        try (FileOutputStream out = new FileOutputStream(path, true)) {
            out.write(datas);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void writeTxtFileAdd(String text, String path) {
        // Encodes with the platform's default charset.
        writeByteFileAdd(text.getBytes(), path);
    }
}
