package unity.util;

/**
 * Hash functions for the hash tables of the join operators. Every hash value
 * lies in 0..size-1.
 */
public class HashFunc {

    /** Hash of an integer key. */
    public static int hash(int key, int size) {
	// Masking the sign bit keeps the hash non-negative, even for Integer.MIN_VALUE. size must be
	// positive, because 0 throws ArithmeticException.
	return (key & 0x7fffffff) % size;
    }

    /** Hash of a string key; a null key hashes to 0. */
    public static int hash(String key, int size) {
	return (key == null) ? 0 : hash(key.hashCode(), size);
    }

    /** Hash of a key made of several values; equal arrays give equal hashes, null values included. */
    public static int hash(Object[] key, int size) {
	return hash(java.util.Arrays.hashCode(key), size);
    }

    /** Returns the smallest prime that is at least n (2 for n below 2). */
    public static int nextPrime(int n) {
	if (n <= 2)
	    return 2;
	for (;; n++) {
	    boolean prime = true;
	    // The long product keeps d * d from overflowing near Integer.MAX_VALUE.
	    for (int d = 2; (long) d * d <= n && prime; d++)
		prime = n % d != 0;
	    if (prime)
		return n;
	}
    }
}
