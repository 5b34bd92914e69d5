/*
 * Computes a running Fletcher-style 32-bit checksum: every update overload ends in updateBytes,
 * which adds bytes into two running sums, and getValue folds them and packs sum2 into the high 16
 * bits and sum1 into the low.
 */
package com.w2.impl.engine.robots.filetransfer;

public class Fletcher32 {

   private int sum1 = 0xffff;
   private int sum2 = 0xffff;

   public void update(int value) {
      
      // The int is fed as four bytes, most significant first, so 0x01020304 adds 1, 2, 3, 4 in
      // that order.
      update(Fletcher32.intToFourByteArray(value));
   }
   
   private static byte[] intToFourByteArray(int value) {
      byte[] bytes = new byte[4];
      bytes[0] = (byte) (value >>> 24);
      bytes[1] = (byte) (value >>> 16);
      bytes[2] = (byte) (value >>> 8);
      bytes[3] = (byte) value;
      return bytes;
   }

   public void update(byte[] b, int off, int len) {
      if (b==null) {
         throw new NullPointerException();
      }
      if (off < 0 || len < 0 || off > b.length - len) {
         throw new ArrayIndexOutOfBoundsException();
      }
      updateBytes(b, off, len);
   }

   public void update(byte[] b) {
      update(b, 0, b.length);
   }

   public void reset() {
      sum1 = 0xffff;
      sum2 = 0xffff;
   }

   public int getValue() {
      sum1 = (sum1 & 0xffff) + (sum1 >> 16);
      sum2 = (sum2 & 0xffff) + (sum2 >> 16);
      return (sum2 << 16) | sum1;
   }

   private void updateBytes(byte[] b, int off, int len) {
      int tlen;

      while (len > 0) {
         // Bytes are summed in blocks of at most 360, and both sums are folded back toward 16 bits
         // after each block.
         tlen =  (len > 360) ? 360 : len;
         len -= tlen;
         do {
            sum1 += b[off++];
            sum2 += sum1;
         } while (--tlen > 0);
         sum1 = (sum1 & 0xffff) + (sum1 >> 16);
         sum2 = (sum2 & 0xffff) + (sum2 >> 16);
      }
   }
}
