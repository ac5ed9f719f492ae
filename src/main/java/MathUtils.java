final class MathUtils {
  public static final int sign(int paramInt) {
    // Zero counts as positive here, so this never returns 0.
    return (paramInt < 0) ? -1 : 1;
  }
  
  public static final int abs(int paramInt) {
    // Integer.MIN_VALUE stays negative, because its negation overflows.
    return (paramInt < 0) ? -paramInt : paramInt;
  }
  
  public static final int max(int paramInt1, int paramInt2) {
    return (paramInt1 > paramInt2) ? paramInt1 : paramInt2;
  }
  
  public static final int min(int paramInt1, int paramInt2) {
    return (paramInt1 < paramInt2) ? paramInt1 : paramInt2;
  }
  
  public static final int shiftRight8(int paramInt) {
    // Arithmetic shift, so negative fixed-point values round toward negative infinity: -1 gives
    // -1.
    return paramInt >> 8;
  }
  
  public static final int shiftLeft8(int paramInt) {
    return paramInt << 8;
  }
  
  /**
   * The clock that the blink tests read, in milliseconds.
   */
  public static final long tick() {
    return System.currentTimeMillis();
  }
  
  public static final boolean isBlinkSlow() {
    // Toggles every 512 ms of wall-clock time. The mid variant toggles every 256 ms and the fast
    // one every 64 ms.
    return ((System.currentTimeMillis() & 0x200L) != 0L);
  }
  
  public static final boolean isBlinkMid() {
    return ((System.currentTimeMillis() & 0x100L) != 0L);
  }
  
  public static final boolean isBlinkFast() {
    return ((System.currentTimeMillis() & 0x40L) != 0L);
  }
  
  /**
   * Needs four bytes from the offset onward, or it throws ArrayIndexOutOfBoundsException after a
   * partial write.
   */
  public static final void writeIntBigEndian(int paramInt1, byte[] paramArrayOfByte, int paramInt2) {
    paramArrayOfByte[paramInt2] = (byte)(paramInt1 >> 24);
    paramArrayOfByte[paramInt2 + 1] = (byte)(paramInt1 >>> 16);
    paramArrayOfByte[paramInt2 + 2] = (byte)(paramInt1 >>> 8);
    paramArrayOfByte[paramInt2 + 3] = (byte)paramInt1;
  }
  
  public static final int readIntBigEndian(byte[] paramArrayOfByte, int paramInt) {
    // Masking with 0xFF stops sign extension of each byte. For example, bytes FF 00 00 01 read as
    // -16777215.
    return (paramArrayOfByte[paramInt] & 0xFF) << 24 | (paramArrayOfByte[paramInt + 1] & 0xFF) << 16 | (paramArrayOfByte[paramInt + 2] & 0xFF) << 8 | paramArrayOfByte[paramInt + 3] & 0xFF;
  }
  
  public static final int readIntLittleEndian(byte[] paramArrayOfByte, int paramInt) {
    return (paramArrayOfByte[paramInt + 3] & 0xFF) << 24 | (paramArrayOfByte[paramInt + 2] & 0xFF) << 16 | (paramArrayOfByte[paramInt + 1] & 0xFF) << 8 | paramArrayOfByte[paramInt] & 0xFF;
  }
  
  public static final int readShortLittleEndian(byte[] paramArrayOfByte, int paramInt) {
    // The result is unsigned, from 0 to 65535, and it is never sign-extended.
    return (paramArrayOfByte[paramInt + 1] & 0xFF) << 8 | paramArrayOfByte[paramInt] & 0xFF;
  }
}
