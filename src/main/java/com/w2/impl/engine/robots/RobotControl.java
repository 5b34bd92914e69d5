package com.w2.impl.engine.robots;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sound processing for the robots.
 */
public class RobotControl {

    /**
     * Resamples 16-bit little-endian mono PCM from fromRate to toRate by linear interpolation; the
     * number of samples scales by toRate / fromRate.
     */
    public static byte[] soundProcess(byte[] pcm, int fromRate, int toRate) {
        int inCount = pcm.length / 2;
        int outCount = (int) ((long) inCount * toRate / fromRate);
        ByteBuffer in = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(outCount * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < outCount; i++) {
            double position = (double) i * fromRate / toRate;
            int before = (int) position;
            int after = Math.min(before + 1, inCount - 1);
            double fraction = position - before;
            double sample = in.getShort(before * 2) * (1 - fraction) + in.getShort(after * 2) * fraction;
            out.putShort((short) Math.round(sample));
        }
        return out.array();
    }
}
