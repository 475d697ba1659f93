// Stand-in for the app's native codec, which is not rebuilt. Each call hands its input back
// unchanged, so the shipped data is stored plain: transcripts as UTF-8 bytes, audio as WAV.
package com.bratedex.app.japhrases.Utils;

public class MyJNIService {

    public static void init() {
    }

    public static byte[] PlayBuffer(byte[] data) {
        return data;
    }

    public static byte[] run1(byte[] data) {
        return data;
    }

    public static byte[] run2(byte[] data) {
        return data;
    }
}
