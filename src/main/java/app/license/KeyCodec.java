/*
 * Holds the fixed numbers for the encoded key file: a prime modulus, a mixer and the mixer's
 * inverse mod that prime, so that multiplying by one and then the other gives the key back. It
 * also holds a four-digit checksum of text.
 */
package app.license;

import java.math.BigInteger;

/**
 * The numbers of the encoded (nfa) file, which stores key * mixer mod modulus and reads it back
 * with modInverse, and the checksum that ties a key to the registered names.
 */
final class KeyCodec {
  
  private KeyCodec() {}
  
  /** A prime above every key: 2^127 - 1. */
  static final BigInteger modulus = BigInteger.ONE.shiftLeft(127).subtract(BigInteger.ONE);
  
  static final BigInteger mixer = new BigInteger("91231571364178016257452063874217");
  
  static final BigInteger modInverse = mixer.modInverse(modulus);
  
  
  /**
   * Returns 0..9999.
   */
  static int checksum(final String text) {
    // floorMod keeps a negative hashCode in range: a hash of -7 gives 9993, where % would give -7.
    return Math.floorMod(text.hashCode(), 10000);
  }
}
