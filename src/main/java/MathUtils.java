/**
 * Integer helpers with no state. sign returns 1 for zero, and abs leaves Integer.MIN_VALUE
 * negative because its negation overflows. The 8-bit shifts scale by 256 and round toward negative
 * infinity, so -1 >> 8 is -1. Each blink test reads one bit of the millisecond clock: 0x200 flips
 * every 512 ms, 0x100 every 256 ms and 0x40 every 64 ms. The byte helpers pack and unpack ints in
 * the stated byte order, masking each byte with 0xFF so that it is not sign-extended;
 * readShortLittleEndian returns 0 to 65535.
 */
final class MathUtils {
  public static final int sign(int value) {
    return (value < 0) ? -1 : 1;
  }
  
  public static final int abs(int value) {
    return (value < 0) ? -value : value;
  }
  
  public static final int max(int a, int b) {
    return (a > b) ? a : b;
  }
  
  public static final int min(int a, int b) {
    return (a < b) ? a : b;
  }
  
  public static final int shiftRight8(int value) {
    return value >> 8;
  }
  
  public static final int shiftLeft8(int value) {
    return value << 8;
  }
  
  /**
   * The clock that the blink tests read, in milliseconds.
   */
  public static final long tick() {
    return System.currentTimeMillis();
  }
  
  public static final boolean isBlinkSlow() {
    return ((System.currentTimeMillis() & 0x200L) != 0L);
  }
  
  public static final boolean isBlinkMid() {
    return ((System.currentTimeMillis() & 0x100L) != 0L);
  }
  
  public static final boolean isBlinkFast() {
    return ((System.currentTimeMillis() & 0x40L) != 0L);
  }
  
  public static final void writeIntBigEndian(int value, byte[] bytes, int offset) {
    bytes[offset] = (byte)(value >> 24);
    bytes[offset + 1] = (byte)(value >>> 16);
    bytes[offset + 2] = (byte)(value >>> 8);
    bytes[offset + 3] = (byte)value;
  }
  
  public static final int readIntBigEndian(byte[] bytes, int offset) {
    return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
  }
  
  public static final int readIntLittleEndian(byte[] bytes, int offset) {
    return (bytes[offset + 3] & 0xFF) << 24 | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 1] & 0xFF) << 8 | bytes[offset] & 0xFF;
  }
  
  public static final int readShortLittleEndian(byte[] bytes, int offset) {
    return (bytes[offset + 1] & 0xFF) << 8 | bytes[offset] & 0xFF;
  }
}
