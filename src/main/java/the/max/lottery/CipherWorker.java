/*
 * Builds the tables of an AES-128 cipher with little-endian words (S-box, four round tables, an
 * expanded key) and four extra key words, all in the shared static array, the first time decrypt
 * runs. Worker threads run numbered steps of runStep in a fixed order set by initialize. Some
 * steps hand their output straight to the next step. decrypt then seeds a 128-bit block from a
 * hash of a stack frame's class and method name XORed with the key words. It encrypts that block
 * repeatedly to make a key stream and XORs the stream into the string's chars.
 */
package the.max.lottery;

import java.math.BigInteger;

/**
 * Decrypts embedded strings. The key schedule and key material are built once by a set of
 * worker threads, each running one numbered step.
 */
public class CipherWorker extends Thread {
    /**
     * Selects which branch of runStep this thread executes.
     */
    private final int step;
    /**
     * Slot layout is given in step 0. decrypt treats null as "not built yet" and calls initialize.
     * Being volatile makes the array reference set by step 0 visible to the other threads.
     */
    private static volatile Object[] tables;
    CipherWorker(int step) {
        this.step = step;
    }
    @Override
    public void run() {
        // Each worker starts a chain with no input. Steps that need input receive it from the step
        // that calls them directly.
        runStep(step, null);
    }
    /**
     * Steps 1→2 and 3→5→6 call each other directly on the same thread, passing arrays through
     * data. The other steps are started separately by initialize.
     */
    private static final void runStep(int step, Object data) {
        switch (step) {
            case 0: {
                // slots: 0 s-box, 1-4 round tables, 5 expanded key, 6 key words, 7 caller frame index
                Object[] fresh = new Object[8]; fresh[0] = new byte[256]; fresh[1] = new int[256]; fresh[2] = new int[256]; fresh[3] = new int[256]; fresh[4] = new int[256]; fresh[5] = null; fresh[6] = null;
                // Published only after every slot is allocated, so later steps never see a
                // half-filled array.
                tables = fresh;
                break; }
            case 1: {
                int[] pow = new int[256];
                int x = 1;
                for (int i = 0; i < 256; i++) {
                    pow[i] = x;
                    // Multiplies x by 3 in GF(2^8): the shift doubles, 0x11b reduces overflow past
                    // bit 7, and XOR with x adds x. Example: 1→3, 3→5, 5→15.
                    x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
                }
                runStep(2, pow);
                break; }
            case 2: {
                byte[] sbox = (byte[])tables[0];
                // Zero has no inverse among the powers, so its entry is set directly; the loop
                // fills the other 255.
                sbox[0] = 0x63;
                int[] pow = (int[])data;
                for (int i = 0; i < 255; i++) {
                    // Since 3^255 = 1, pow[255-i] is the inverse of pow[i].
                    int s = pow[255 - i];
                    // Copying the byte into bits 8-15 makes each right shift act as an 8-bit
                    // rotation. The XOR of four rotations plus 0x63 gives the affine step; the
                    // byte cast keeps the low 8 bits.
                    s |= s << 8;
                    int value = s ^ (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7) ^ 0x63;
                    sbox[pow[i]] = (byte)value;
                }
                int[] Te0 = (int[])tables[1];
                int[] Te1 = (int[])tables[2];
                int[] Te2 = (int[])tables[3];
                int[] Te3 = (int[])tables[4];
                for (int i = 0; i < 256; i++) {
                    int s = sbox[i] & 0xff;
                    // s2 is 2·s in the field. Example: s=0x80 gives 0x100 ^ 0x11b = 0x1b.
                    int s2 = (s << 1) ^ ((s >>> 7) * 0x11b);
                    // Bytes from low to high are 2s, s, s, 3s. For s=0x80 that is 0x9B80801B.
                    int value = ((((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2) & -1);
                    Te0[i] = value;
                    // Te1 to Te3 are Te0 rotated left by 8, 16 and 24, so a round needs one lookup
                    // per input byte.
                    Te1[i] = (value << 8) | (value >>> (32 - 8));
                    Te2[i] = (value << 16) | (value >>> (32 - 16));
                    Te3[i] = (value << 24) | (value >>> (32 - 24));
                }
                break; }
            case 3: {
                // Each char is split into two bytes, low byte first, for both strings.
                char[] input = "".toCharArray();
                byte[] buffer = new byte[input.length * 2];
                for (int i = 0; i < input.length; i++) {
                    buffer[i * 2] = (byte)(input[i] & 0xff);
                    buffer[(i * 2) + 1] = (byte)((input[i] & 0xff00) >> 8);
                }
                char[] input2 = "".toCharArray();
                byte[] buffer2 = new byte[input2.length * 2];
                for (int i = 0; i < input2.length; i++) {
                    buffer2[i * 2] = (byte)(input2[i] & 0xff);
                    buffer2[(i * 2) + 1] = (byte)((input2[i] & 0xff00) >> 8);
                }
                byte[] sum = new byte[16];
                try {
                    // Each key byte is taken from buffer at an index read from buffer2; & 0xff
                    // keeps that index within 0-255.
                    sum[0] = buffer[buffer2[56] & 0xff];
                    sum[1] = buffer[buffer2[31] & 0xff];
                    sum[2] = buffer[buffer2[230] & 0xff];
                    sum[3] = buffer[buffer2[114] & 0xff];
                    sum[4] = buffer[buffer2[69] & 0xff];
                    sum[5] = buffer[buffer2[11] & 0xff];
                    sum[6] = buffer[buffer2[169] & 0xff];
                    sum[7] = buffer[buffer2[104] & 0xff];
                } catch (Exception e) {
                } finally {
                    // The finally block fills bytes 8-15 whether or not the first eight lookups
                    // threw.
                    sum[8] = buffer[buffer2[217] & 0xff];
                    sum[9] = buffer[buffer2[153] & 0xff];
                    sum[10] = buffer[buffer2[80] & 0xff];
                    sum[11] = buffer[buffer2[186] & 0xff];
                    sum[12] = buffer[buffer2[158] & 0xff];
                    sum[13] = buffer[buffer2[60] & 0xff];
                    sum[14] = buffer[buffer2[154] & 0xff];
                    sum[15] = buffer[buffer2[213] & 0xff];
                }
                // Step 5 then chains into step 6, which reads the S-box. That is why initialize
                // joins the step-1 thread before starting this one.
                runStep(5, sum);
                break; }
            case 4: {
                final int[] key = new int[4];
                key[0] = 1079771817;
                key[1] = 290460122;
                key[2] = 298043538;
                key[3] = 1778071780;
                // For any clock reading t ≥ 0, Long.MAX_VALUE - t stays non-negative, so bit 63 is
                // 0 and key[2] is unchanged. Example: t=1000 gives level 0. Only a negative t
                // overflows and flips the low bit.
                long l = Long.MAX_VALUE - System.currentTimeMillis();
                int level = (int)(l >> 63 & 1L);
                key[2] ^= level;
                // decrypt reads these words, and steps 7 and 8 XOR into words 0 and 1, so this
                // step must finish before those two start.
                tables[6] = key;
                break;
            }
            case 5: {
                byte[] key = (byte[])data;
                // Holds 44 words, that is 11 round keys of 4 words each, the AES-128 schedule.
                int[] w = new int[(4 + 6 + 1) * 4];
                int i = 0, j = 0;
                try {
                    while (j < 16) {
                        // The top byte needs no & 0xff because << 24 drops the sign-extension
                        // bits.
                        w[(i >> 2) * 4 + i & 3] = (key[j] & 0xff) | ((key[j + 1] & 0xff) << 8) | ((key[j + 2] & 0xff) << 16) | (key[j + 3] << 24);
                        j += 4; i++;
                    }
                } catch (Exception e) {}
                // Step 6 expands words 4-43 in place in this same array.
                tables[5] = w;
                runStep(6, null);
                break; }
            case 6: {
                // rcon[j] is 2^j in the field. Only rcon[0..9] is read, since i/4-1 runs 0..9 for
                // i = 4, 8, …, 40.
                int[] rcon = new int[30];
                int x2 = 1;
                for (int j = 0; j < 30; j++) {
                    rcon[j] = x2;
                    x2 = (x2 << 1) ^ ((x2 >>> 7) * 0x11b);
                }
                int[] w = (int[])tables[5];
                byte[] subByte = (byte[])tables[0];
                for (int i = 4; i < 44; i++) {
                    int temp = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
                    if (i % 4 == 0) {
                        // With little-endian words, rotating right by 8 moves the lowest byte to
                        // the top before substitution and the round constant.
                        temp = subWord(subByte, rotateRight(temp, 8)) ^ rcon[i / 4 - 1];
                    }
                    w[(i >> 2) * 4 + (i & 3)] = w[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ temp;
                }
                break; }
            case 7: {
                // consumer side: takes four values handed over by step 8
                BigInteger[] slot = handoff;
                // Steps 7 and 8 run the same chain of eight modPow calls per pass; they differ
                // only in their role at the handoff slot.
                BigInteger exponent = new BigInteger("", 16);
                BigInteger modulus = new BigInteger("", 36);
                BigInteger shared = new BigInteger("", 36);
                BigInteger xorMask = new BigInteger("", 36);
                BigInteger result = new BigInteger("", 36);
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 8; j++) {
                        result = result.add(shared).xor(xorMask).modPow(exponent, modulus);
                    }
                    synchronized (slot) {
                        // The loop re-checks after each wakeup or 5-second timeout. Clearing the
                        // slot afterwards lets step 8 post its next value.
                        while (slot[0] == null) {
                            try {
                                slot.wait(5000);
                            } catch (InterruptedException e) {
                                throw sneakyThrow(e);
                            }
                        }
                        shared = shared.xor(slot[0]);
                        slot[0] = null;
                    }
                }
                ((int[])tables[6])[0] ^= result.intValue();
                break; }
            case 8: {
                // producer side: hands four values over to step 7
                BigInteger[] slot = handoff;
                BigInteger exponent = new BigInteger("", 16);
                BigInteger modulus = new BigInteger("", 36);
                BigInteger shared = new BigInteger("", 36);
                BigInteger xorMask = new BigInteger("", 36);
                BigInteger result = new BigInteger("", 36);
                for (int i = 0; i < 4; i++) {
                    for (int j = 0; j < 8; j++) {
                        result = result.add(shared).xor(xorMask).modPow(exponent, modulus);
                    }
                    // If the slot is still full, the producer wakes the consumer and leaves the
                    // lock via continue. Yielding then gives the consumer a chance to empty the
                    // slot before the retry.
                    while (true) {
                        Thread.yield();
                        synchronized (slot) {
                            if (slot[0] != null) {
                                slot.notifyAll();
                                continue;
                            }
                            slot[0] = result;
                            slot.notifyAll();
                            break;
                        }
                    }
                }
                ((int[])tables[6])[1] ^= result.intValue();
                break; }
        }
    }
    private static final int rotateRight(int input, int rotation) {
        // Java uses only the low 5 bits of an int shift count, so -8 acts as 24. Example:
        // rotateRight(0x12345678, 8) = 0x78123456.
        return (input >>> rotation) | (input << -rotation);
    }
    private static final int subWord(byte[] subByte, int input) {
        int fallback = subByte[10] << 16;
        try {
            // Substitutes each byte through the S-box; the top byte needs no mask because << 24
            // discards the sign bits.
            return (subByte[(input >> 24) & 0xff] << 24) | ((subByte[(input >> 16) & 0xff] & 0xff) << 16) | ((subByte[(input >> 8) & 0xff] & 0xff) << 8) | (subByte[input & 0xff] & 0xff);
        } catch (Throwable t) {
            try {
                return (subByte[input & 0x7f]) >> 8;
            } catch (Throwable t2) {
                return fallback;
            }
        }
    }
    /**
     * One-element mailbox shared by steps 7 and 8; null means empty, and the array itself is the
     * monitor.
     */
    private static final BigInteger handoff[] = new BigInteger[1];
    
    /**
     * Order matters: step 0 allocates all slots; steps 1 and 2 build the S-box that step 6 needs;
     * step 4 stores the key words that steps 7 and 8 modify. Each join makes the workers' writes
     * into the shared arrays visible to this thread.
     */
    private static final void initialize() {
        runStep(0, null);
        // Runs before any worker starts, so tables[7] is set by this thread.
        findCallerFrame();
        Thread t1 = new CipherWorker(1);
        t1.start();
        try {
            t1.join();
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
        Thread t3 = new CipherWorker(3), t4 = new CipherWorker(4);
        t3.start();
        t4.start();
        try {
            t3.join();
            t4.join();
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
        Thread t7 = new CipherWorker(7), t8 = new CipherWorker(8);
        t7.start();
        t8.start();
        try {
            t7.join();
            t8.join();
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
    }
    private static final void findCallerFrame() {
        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            // Scans frames from index 1 for the first whose class name plus method name hashes to
            // this constant. That index is stored in tables[7], and decrypt reads the same depth
            // on every call.
            int hash = -748918219;
            for (int i = 1; i < elements.length; i++) {
                String name = "";
                try {
                    name += elements[i].getClassName();
                    name += elements[i].getMethodName();
                } catch (Exception e) {
                    // A frame that fails to yield its names sets index 4, but the scan goes on and
                    // a later match overwrites it.
                    tables[7] = 4;
                }
                if (name.hashCode() == hash) {
                    tables[7] = i;
                    return;
                }
            }
        } catch (Exception e) {
            tables[7] = (4 - 1);
        }
    }

    static final String decrypt(Object data) {
        if (tables == null) {
            initialize();
        }
        // the key stream depends on the class and method of the calling frame
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // The same stored text gives a different key stream when the frame at that depth has a
        // different class or method.
        int hash = (stack[(int)tables[7]].getClassName() + stack[(int)tables[7]].getMethodName()).hashCode();
        int[] key = (int[])tables[6];
        int k0 = hash ^ key[0];
        int k1 = hash ^ key[1];
        int k2 = hash ^ key[2];
        int k3 = hash ^ key[3];
        int[] w = (int[])tables[5];
        int s0, s1, s2, s3, t0, t1, t2, t3;
        int[] Te0 = (int[])tables[1];
        int[] Te1 = (int[])tables[2];
        int[] Te2 = (int[])tables[3];
        int[] Te3 = (int[])tables[4];
        byte[] subByte = (byte[])tables[0];
        
        char[] input = ((String)data).toCharArray();
        try {
            int steps = input.length;
            for (int i = 0; i < steps; i++) {
                // every 8 chars, encrypt the current block to get the next 128 bits of key stream
                if (i % 8 == 0) {
                    // Each new block is the encryption of the previous key-stream block, so block
                    // n is the seed encrypted n+1 times.
                    s0 = k0; s1 = k1; s2 = k2; s3 = k3;
    
                    // Initial round-key addition with w[0..3].
                    s0 = s0 ^ w[0];
                    s1 = s1 ^ w[1];
                    s2 = s2 ^ w[2];
                    s3 = s3 ^ w[3];
        
                    int cursor;
                    // Each pass does two full rounds, so cursor 4→36 covers 8 rounds.
                    for (cursor = 4; cursor < 36; ) {
                        t0 = Te0[s0 & 0xff] ^ Te1[(s1 >> 8) & 0xff] ^ Te2[(s2 >> 16) & 0xff] ^ Te3[(s3 >>> 24)] ^ w[cursor];
                        cursor++;
                        t1 = Te0[s1 & 0xff] ^ Te1[(s2 >> 8) & 0xff] ^ Te2[(s3 >> 16) & 0xff] ^ Te3[(s0 >>> 24)] ^ w[cursor];
                        cursor++;
                        t2 = Te0[s2 & 0xff] ^ Te1[(s3 >> 8) & 0xff] ^ Te2[(s0 >> 16) & 0xff] ^ Te3[(s1 >>> 24)] ^ w[cursor];
                        cursor++;
                        t3 = Te0[s3 & 0xff] ^ Te1[(s0 >> 8) & 0xff] ^ Te2[(s1 >> 16) & 0xff] ^ Te3[(s2 >>> 24)] ^ w[cursor];
                        cursor++;
            
                        s0 = Te0[t0 & 0xff] ^ Te1[(t1 >> 8) & 0xff] ^ Te2[(t2 >> 16) & 0xff] ^ Te3[(t3 >>> 24)] ^ w[cursor];
                        cursor++;
                        s1 = Te0[t1 & 0xff] ^ Te1[(t2 >> 8) & 0xff] ^ Te2[(t3 >> 16) & 0xff] ^ Te3[(t0 >>> 24)] ^ w[cursor];
                        cursor++;
                        s2 = Te0[t2 & 0xff] ^ Te1[(t3 >> 8) & 0xff] ^ Te2[(t0 >> 16) & 0xff] ^ Te3[(t1 >>> 24)] ^ w[cursor];
                        cursor++;
                        s3 = Te0[t3 & 0xff] ^ Te1[(t0 >> 8) & 0xff] ^ Te2[(t1 >> 16) & 0xff] ^ Te3[(t2 >>> 24)] ^ w[cursor];
                        cursor++;
                    }
        
                    // Ninth full round, using w[36..39].
                    t0 = Te0[s0 & 0xff] ^ Te1[(s1 >> 8) & 0xff] ^ Te2[(s2 >> 16) & 0xff] ^ Te3[(s3 >>> 24)] ^ w[cursor];
                    cursor++;
                    t1 = Te0[s1 & 0xff] ^ Te1[(s2 >> 8) & 0xff] ^ Te2[(s3 >> 16) & 0xff] ^ Te3[(s0 >>> 24)] ^ w[cursor];
                    cursor++;
                    t2 = Te0[s2 & 0xff] ^ Te1[(s3 >> 8) & 0xff] ^ Te2[(s0 >> 16) & 0xff] ^ Te3[(s1 >>> 24)] ^ w[cursor];
                    cursor++;
                    t3 = Te0[s3 & 0xff] ^ Te1[(s0 >> 8) & 0xff] ^ Te2[(s1 >> 16) & 0xff] ^ Te3[(s2 >>> 24)] ^ w[cursor];
                    cursor++;
        
                    // Last round: S-box and byte shuffle only, with no round tables, keyed with
                    // w[40..43].
                    k0 = ((int)(subByte[t0 & 0xFF] & 0xFF)) ^
                         ((int)(subByte[(t1 >> 8) & 0xFF] & 0xFF) << 8) ^
                         ((int)(subByte[(t2 >> 16) & 0xFF] & 0xFF) << 16) ^
                         ((int)(subByte[t3 >>> 24] << 24)) ^
                         w[cursor + 0];
                    k1 = ((int)(subByte[t1 & 0xFF] & 0xFF)) ^
                         ((int)(subByte[(t2 >> 8) & 0xFF] & 0xFF) << 8) ^
                         ((int)(subByte[(t3 >> 16) & 0xFF] & 0xFF) << 16) ^
                         ((int)(subByte[t0 >>> 24] << 24)) ^
                         w[cursor + 1];
                    k2 = ((int)(subByte[t2 & 0xFF] & 0xFF)) ^
                         ((int)(subByte[(t3 >> 8) & 0xFF] & 0xFF) << 8) ^
                         ((int)(subByte[(t0 >> 16) & 0xFF] & 0xFF) << 16) ^
                         ((int)(subByte[t1 >>> 24] << 24)) ^
                         w[cursor + 2];
                    k3 = ((int)(subByte[t3 & 0xFF] & 0xFF)) ^
                         ((int)(subByte[(t0 >> 8) & 0xFF] & 0xFF) << 8) ^
                         ((int)(subByte[(t1 >> 16) & 0xFF] & 0xFF) << 16) ^
                         ((int)(subByte[t2 >>> 24] << 24)) ^
                         w[cursor + 3];
                }
                try {
                    // Compound assignment narrows to char, so only the low 16 bits of each shifted
                    // word count. Example: k0 = 0x12345678 XORs char 0 with 0x1234 and char 1 with
                    // 0x5678. Since it is XOR, applying the same stream twice restores the text.
                    switch (i % 8) {
                        case 0: {
                            input[i] ^= k0 >> 16;
                            break;
                        }
                        case 1: {
                            input[i] ^= k0;
                            break;
                        }
                        case 2: {
                            input[i] ^= k1 >> 16;
                            break;
                        }
                        case 3: {
                            input[i] ^= k1;
                            break;
                        }
                        case 4: {
                            input[i] ^= k2 >> 16;
                            break;
                        }
                        case 5: {
                            input[i] ^= k2;
                            break;
                        }
                        case 6: {
                            input[i] ^= k3 >> 16;
                            break;
                        }
                        case 7: {
                            input[i] ^= k3;
                            break;
                        }
                    }
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return new String(input);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because the cast is erased, no ClassCastException occurs and the original exception
        // propagates. The RuntimeException return type lets callers write throw sneakyThrow(e), so
        // the compiler sees the path end.
        throw (T) thrown;
    }
}
