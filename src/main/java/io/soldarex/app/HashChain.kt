/*
 * Computes an iterated SHA-256 chain: the seed is hashed once with MessageDigest, and every later
 * round re-hashes the previous 32-byte result with an inlined compression of exactly one padded
 * block. Working on fixed 32-byte input lets each round reuse the same state and schedule arrays,
 * skipping the general padding logic. hex turns the final bytes into a lowercase hex string.
 */
package io.soldarex.app

import java.security.MessageDigest

/**
 * Iterated SHA-256.
 */
object HashChain {
    /**
     * Holds the 64 per-round constants; round i of the compression loop adds K[i] into t1.
     */
    private val K = intArrayOf(
        0x428a2f98, 0x71374491, -0x4a3f0431, -0x164a245b, 0x3956c25b, 0x59f111f1,
        -0x6dc07d5c, -0x54e3a12b, -0x27f85568, 0x12835b01, 0x243185be, 0x550c7dc3,
        0x72be5d74, -0x7f214e02, -0x6423f959, -0x3e640e8c, -0x1b64963f, -0x1041b87a,
        0xfc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
        -0x67c1aeae, -0x57ce3993, -0x4ffcd838, -0x40a68039, -0x391ff40d, -0x2a586eb9,
        0x6ca6351, 0x14292967, 0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13,
        0x650a7354, 0x766a0abb, -0x7e3d36d2, -0x6d8dd37b, -0x5d40175f, -0x57e599b5,
        -0x3db47490, -0x3893ae5d, -0x2e6d17e7, -0x2966f9dc, -0xbf1ca7b, 0x106aa070,
        0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a,
        0x5b9cca4f, 0x682e6ff3, 0x748f82ee, 0x78a5636f, -0x7b3787ec, -0x7338fdf8,
        -0x6f410006, -0x5baf9315, -0x41065c09, -0x398e870e
    )

    /** sha256^rounds(seed), rounds >= 1. */
    fun run(seed: ByteArray, rounds: Long): ByteArray {
        // Rounds count digests, not extra iterations: rounds = 1 returns digest(seed) alone, and
        // rounds = 3 runs that digest plus two passes of the loop below.
        require(rounds >= 1) { "rounds must be at least 1" }
        var h = MessageDigest.getInstance("SHA-256").digest(seed)
        val state = IntArray(8)
        val w = IntArray(64)
        var remaining = rounds - 1
        while (remaining > 0) {
            // Reads the previous hash as eight big-endian words; masking with 0xff stops a
            // negative byte from sign-extending over the higher bits.
            for (i in 0 until 8) state[i] = ((h[i * 4].toInt() and 0xff) shl 24) or
                ((h[i * 4 + 1].toInt() and 0xff) shl 16) or
                ((h[i * 4 + 2].toInt() and 0xff) shl 8) or
                (h[i * 4 + 3].toInt() and 0xff)
            // 32-byte input -> a single fixed block: 32 bytes, the 0x80 marker, then the bit length (256).
            for (i in 0 until 8) w[i] = state[i]
            w[8] = 0x80000000.toInt()
            for (i in 9 until 15) w[i] = 0
            // Word 15 is the message length in bits: 32 bytes × 8 = 256.
            w[15] = 256
            // Expands the 16 block words into the 64-word schedule; Int addition wraps mod 2^32 as
            // the hash needs.
            for (i in 16 until 64) {
                val x = w[i - 15]
                val s0 = Integer.rotateRight(x, 7) xor Integer.rotateRight(x, 18) xor (x ushr 3)
                val y = w[i - 2]
                val s1 = Integer.rotateRight(y, 17) xor Integer.rotateRight(y, 19) xor (y ushr 10)
                w[i] = (w[i - 16] + s0 + w[i - 7] + s1)
            }
            // Each round starts from the same eight fixed words, because every chained input is
            // one new message rather than a continuation.
            var a = 0x6a09e667; var b = -0x4498517b; var c = 0x3c6ef372; var d = -0x5ab00ac6
            var e = 0x510e527f; var f = -0x64fa9774; var g = 0x1f83d9ab; var hh = 0x5be0cd19
            for (i in 0 until 64) {
                val e1 = Integer.rotateRight(e, 6) xor Integer.rotateRight(e, 11) xor Integer.rotateRight(e, 25)
                val ch = (e and f) xor (e.inv() and g)
                val t1 = hh + e1 + ch + K[i] + w[i]
                val e0 = Integer.rotateRight(a, 2) xor Integer.rotateRight(a, 13) xor Integer.rotateRight(a, 22)
                val mj = (a and b) xor (a and c) xor (b and c)
                val t2 = e0 + mj
                hh = g; g = f; f = e; e = d + t1
                d = c; c = b; b = a; a = t1 + t2
            }
            // Adds the starting words back; subtracting a constant equals adding the matching
            // negative starting value, for example b - 0x4498517b pairs with b's start of
            // -0x4498517b.
            state[0] = a + 0x6a09e667; state[1] = b - 0x4498517b; state[2] = c + 0x3c6ef372; state[3] = d - 0x5ab00ac6
            state[4] = e + 0x510e527f; state[5] = f - 0x64fa9774; state[6] = g + 0x1f83d9ab; state[7] = hh + 0x5be0cd19
            h = ByteArray(32)
            // Writes the words out big-endian: byte i comes from word i / 4, shifted by 24 - (i %
            // 4) * 8, so i = 5 takes bits 16–23 of state[1].
            for (i in 0 until 32) h[i] = (state[i / 4] ushr (24 - (i % 4) * 8)).toByte()
            remaining--
        }
        return h
    }

    /**
     * Each byte becomes two hex digits, because the Formatter treats a negative Byte as unsigned;
     * a 32-byte hash gives 64 characters.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
