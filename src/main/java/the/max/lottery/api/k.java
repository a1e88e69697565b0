package the.max.lottery.api;

import java.math.BigInteger;

/**
 * Builds the string decryption key in several threads and decrypts string constants.
 * The class name and the name of {@link #L29134()} are matched by their hash in
 * {@link #locateCallerIndex()}, so neither can be renamed.
 */
public class k extends Thread
{
	/**
	 * Shared state: [0] S-box, [1..4] round tables, [5] expanded key,
	 * [6] initial block masks, [7] stack index of the decrypting method's caller.
	 */
	private static volatile Object[] tables;

	/** Step run by this thread. */
	private final int taskId;

	/** Hand-off slot between the two key-mixing threads. */
	private static final BigInteger[] exchange = new BigInteger[1];

	/**
	 * Creates a thread for one setup step.
	 * @param taskId step identifier
	 */
	k(int taskId)
	{
		this.taskId = taskId;
	}

	/** Runs the step of this thread. */
	@Override
	public void run()
	{
		runStep(taskId, null);
	}

	/**
	 * Performs one setup step.
	 * @param taskId step identifier
	 * @param operand step input
	 */
	private static void runStep(int taskId, Object operand)
	{
		try {
			switch (taskId) {
				/* allocating the Rijndael lookup tables */
				case 0:
					byte[] SBOX = new byte[256];
					int[] TE0 = new int[256];
					int[] TE1 = new int[256];
					int[] TE2 = new int[256];
					int[] TE3 = new int[256];

					tables = new Object[]{SBOX, TE0, TE1, TE2, TE3, null, null, null};

					break;
				/* power table generation */
				case 1:
					/* generating powers of 3 in GF(2^8) */
					int[] powTable = new int[256];
					int contextual = 1;

					for (int timing = 0; timing < 256; ++timing) {
						powTable[timing] = contextual;
						/* multiplication by 3 in GF(2^8) */
						contextual ^= (contextual << 1) ^ ((contextual >>> 7) * 0x11b);
					}

					/* filling the S-box and round tables from the power table */
					runStep(2, powTable);

					break;
				/* S-box and round table generation */
				case 2:
					byte[] iso = (byte[])tables[0];

					iso[0] = 0x63;

					int[] powerTable = (int[])operand;

					for (int timing = 0; timing < 255; ++timing) {
						int x = 255 - timing, y = powerTable[x];

						y |= y << 8;
						/* inverse followed by the affine transformation */
						iso[powerTable[timing]] = (byte)(y ^ (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7) ^ 0x63);
					}

					/* generation of the four rotated Rijndael round tables */
					int temp;
					int u;

					int[] t0 = (int[])tables[1];
					int[] t1 = (int[])tables[2];
					int[] t2 = (int[])tables[3];
					int[] t3 = (int[])tables[4];

					for (int timing = 0; timing < 256; ++timing) {
						temp = iso[timing] & 0xff;
						u = temp << 1 ^ ((temp >>> 7) * 0x11b);

						t0[timing] = ((temp ^ u) << 24) ^ (temp << 16) ^ (temp << 8) ^ u;

						t1[timing] = (t0[timing] << 8) | (t0[timing] >>> -8);
						t2[timing] = (t0[timing] << 16) | (t0[timing] >>> -16);
						t3[timing] = (t0[timing] << 24) | (t0[timing] >>> -24);
					}

					break;
				/* converting two pieces of text to a key */
				case 3:
					String salt = "";
					String secret = "";

					char[] saltArray = salt.toCharArray();
					byte[] saltBytes = new byte[saltArray.length * 2];

					for (int timing = 0; timing < saltArray.length; timing++) {
						saltBytes[timing * 2] = (byte)(saltArray[timing] & 0xff);
						saltBytes[timing * 2 + 1] = (byte)((saltArray[timing] & 0xff00) >> 8);
					}

					char[] secretArray = secret.toCharArray();
					byte[] secretBytes = new byte[secretArray.length * 2];

					for (int timing = 0; timing < secretArray.length; timing++) {
						secretBytes[timing * 2] = (byte)(secretArray[timing] & 0xff);
						secretBytes[timing * 2 + 1] = (byte)((secretArray[timing] & 0xff00) >> 8);
					}

					byte[] keyBytes = new byte[16];
					byte[] table = saltBytes;

					try {
						keyBytes[0] = table[secretBytes[0x32] & 0xff];
						keyBytes[1] = table[secretBytes[0x5e] & 0xff];
						keyBytes[2] = table[secretBytes[0xd7] & 0xff];
						keyBytes[3] = table[secretBytes[0xb6] & 0xff];
						keyBytes[4] = table[secretBytes[0xbe] & 0xff];
						keyBytes[5] = table[secretBytes[0x6e] & 0xff];
						keyBytes[6] = table[secretBytes[0x2f] & 0xff];
						keyBytes[7] = table[secretBytes[0xaf] & 0xff];
					} catch (Exception ignored) {
					} finally {
						keyBytes[8] = table[secretBytes[0x30] & 0xff];
						keyBytes[9] = table[secretBytes[0xc8] & 0xff];
						keyBytes[10] = table[secretBytes[0x92] & 0xff];
						keyBytes[11] = table[secretBytes[0xc3] & 0xff];
						keyBytes[12] = table[secretBytes[0x51] & 0xff];
						keyBytes[13] = table[secretBytes[0x8b] & 0xff];
						keyBytes[14] = table[secretBytes[0xcf] & 0xff];
						keyBytes[15] = table[secretBytes[0xda] & 0xff];
					}

					runStep(5, keyBytes);

					break;
				/* setting the initial block masks */
				case 4:
					tables[6] = new int[]{
							-342020091, -468662701,
							/* the shifted term is zero while the clock is below Long.MAX_VALUE */
							1862293136 ^ (int)((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L),
							324343103
					};

					break;
				/* AES-128 key expansion, first four words */
				case 5:
					byte[] keyMaterial = (byte[])operand;

					int[] keySchedule = new int[(4 + 6 + 1) * 4];

					/* little-endian words from the key bytes */
					try {
						for (int timing = 0, position = 0; position < 16; timing++) {
							keySchedule[(timing >> 2) * 4 + timing & 3] =
									(keyMaterial[position] & 0xff) | ((keyMaterial[position + 1] & 0xff) << 8) |
											((keyMaterial[position + 2] & 0xff) << 16) | (keyMaterial[position + 3] << 24);
							position += 4;
						}
					} catch (Exception ignored) {
					}

					tables[5] = keySchedule;

					runStep(6, null);

					break;
				/* round constants and the remaining key words */
				case 6:
					int u33s, rconValue;
					int[] rcon = new int[30];

					for (u33s = 0, rconValue = 1; u33s < 30; u33s++) {
						rcon[u33s] = rconValue;
						rconValue = (rconValue << 1) ^ ((rconValue >>> 7) * 0x11b);
					}

					int[] tmp = (int[])tables[5];
					byte[] sbox = (byte[])tables[0];

					for (u33s = 4; u33s < 44; u33s++) {
						int cur = tmp[((u33s - 1) >> 2) * 4 + (u33s - 1 & 3)];

						/* RotWord, SubWord and round constant on every fourth word */
						if (u33s % 4 == 0) {
							cur = sboxWord(sbox, rotateRight(cur, 8)) ^ rcon[(u33s / 4) - 1];
						}

						tmp[(u33s >> 2) * 4 + (u33s & 3)] = tmp[((u33s - 4) >> 2) * 4 +
								(u33s - 4 & 3)] ^ cur;
					}

					break;
				/* receiving side of the value exchange */
				case 7:
					BigInteger mod, p2, g_p1, g_b;
					BigInteger[] dhCtxt = exchange;

					mod = new BigInteger("", 16);
					p2 = new BigInteger("", 36);
					g_p1 = new BigInteger("", 36);
					g_b = new BigInteger("", 36);
					BigInteger L1 = new BigInteger("", 36);

					for (int timing = 0; timing < 4; timing++) {
						for (int position = 0; position < 8; position++) {
							L1 = L1.add(g_p1).xor(g_b).modPow(mod, p2);
						}
						synchronized (dhCtxt) {
							/* waiting for the value of the other thread */
							while (dhCtxt[0] == null) {
								dhCtxt.wait(5000);
							}
							g_p1 = g_p1.xor(dhCtxt[0]);
							dhCtxt[0] = null;
						}
					}

					((int[])tables[6])[0] ^= L1.intValue();

					break;
				/* sending side of the value exchange */
				case 8:
					BigInteger modulus, prg, g_p2, g_a;
					BigInteger[] dhExchange = exchange;

					modulus = new BigInteger("", 16);
					prg = new BigInteger("", 36);
					g_p2 = new BigInteger("", 36);
					g_a = new BigInteger("", 36);
					BigInteger F1 = new BigInteger("", 36);

					for (int timing = 0; timing < 4; timing++) {
						for (int position = 0; position < 8; position++) {
							F1 = F1.add(g_p2).xor(g_a).modPow(modulus, prg);
						}

						while (true) {
							Thread.yield();

							synchronized (dhExchange) {
								/* the slot is still taken: wake the receiver and retry */
								if (dhExchange[0] != null) {
									dhExchange.notifyAll();
									continue;
								} else {
									dhExchange[0] = F1;
									dhExchange.notifyAll();
									break;
								}
							}
						}
					}

					((int[])tables[6])[1] ^= F1.intValue();

					break;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Performs a rotate right operation.
	 * @param x the value to be shifted
	 * @param n the shift distance, in bits
	 * @return a word rotated by n bit positions
	 */
	private static int rotateRight(int x, int n)
	{
		return (x >>> n) | (x << -n);
	}

	/**
	 * Converts input words to output words.
	 * @param table lookup table used for this
	 * @param word w0|w1|w2|w3
	 * @return substituted values
	 */
	private static int sboxWord(byte[] table, int word)
	{
		int fallback = table[10] << 16;

		try {
			/* s[w0]|s[w1]|s[w2]|s[w3] */
			return (table[word & 0xff] & 0xff) |
					((table[(word >> 8) & 0xff] & 0xff) << 8) |
					((table[(word >> 16) & 0xff] & 0xff) << 16) |
					(table[(word >> 24) & 0xff] << 24);
		} catch (Throwable t) {
			try {
				return table[word & 0x7f] >> 8;
			} catch (Throwable t2) {
				return fallback;
			}
		}
	}

	/** Builds all tables and the key; its name is matched by hash in {@link #locateCallerIndex()}. */
	private static void L29134()
	{
		try {
			runStep(0, null);
			locateCallerIndex();

			/* stage I */
			k stageI1 = new k(1);
			stageI1.start();
			stageI1.join();

			/* stage II */
			k stageII = new k(3);
			stageII.start();
			k server = new k(4);
			server.start();

			stageII.join();
			server.join();

			/* stage III */
			k sideA = new k(7);
			k sideB = new k(8);
			sideA.start();
			sideB.start();

			sideA.join();
			sideB.join();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Stores the stack index of the {@link #L29134()} frame, which equals the index
	 * of the caller's frame as seen from {@link #decryptString(Object)}.
	 */
	private static void locateCallerIndex()
	{
		try {
			StackTraceElement[] stack = Thread.currentThread().getStackTrace();

			/* hash of "the.max.lottery.api.kL29134" */
			final int targetHash = -1922693878;

			for (int i = 1, size = stack.length; i < size; i++) {
				StringBuilder builder = new StringBuilder();
				try {
					builder.append(stack[i].getClassName()).append(stack[i].getMethodName());
				} catch (Exception ex) {
					tables[7] = 4;
				} finally {
					if (builder.toString().hashCode() == targetHash) {
						tables[7] = i;
						return;
					}
				}
			}
		} catch (Exception ex) {
			tables[7] = 3;
		}
	}

	/**
	 * Decrypts a string constant with an AES-128 keystream seeded by the caller's class and method name.
	 * @param ligament encrypted string
	 * @return decrypted string
	 */
	final static String decryptString(Object ligament)
	{
		if (tables == null) {
			L29134();
		}

		StackTraceElement[] sts = Thread.currentThread().getStackTrace();
		final int state = (int)tables[7];

		int indent = (sts[state].getClassName() + sts[state].getMethodName()).hashCode();

		int[] masks = ((int[])tables[6]);
		int stream0 = indent ^ masks[0], stream1 = indent ^ masks[1];
		int stream2 = indent ^ masks[2], stream3 = indent ^ masks[3];

		int[] w = ((int[])tables[5]);

		int[] TE0 = (int[])tables[1];
		int[] TE1 = (int[])tables[2];
		int[] TE2 = (int[])tables[3];
		int[] TE3 = (int[])tables[4];
		byte[] SBOX = (byte[])tables[0];

		char[] chars = ((String)ligament).toCharArray();

		try {
			for (int position = 0, length = chars.length; position < length; position++) {
				/* every 8 chars the stream block is encrypted again */
				if (position % 8 == 0) {
					int x0 = stream0 ^ w[0];
					int x1 = stream1 ^ w[1];
					int x2 = stream2 ^ w[2];
					int x3 = stream3 ^ w[3];
					int round;

					for (round = 4; round < 36; round += 8) {
						int y0 = TE0[x0 & 0xff] ^ TE1[(x1 >> 8) & 0xff] ^ TE2[(x2 >> 16) & 0xff] ^ TE3[x3 >>> 24] ^ w[round];
						int y1 = TE0[x1 & 0xff] ^ TE1[(x2 >> 8) & 0xff] ^ TE2[(x3 >> 16) & 0xff] ^ TE3[x0 >>> 24] ^ w[round + 1];
						int y2 = TE0[x2 & 0xff] ^ TE1[(x3 >> 8) & 0xff] ^ TE2[(x0 >> 16) & 0xff] ^ TE3[x1 >>> 24] ^ w[round + 2];
						int y3 = TE0[x3 & 0xff] ^ TE1[(x0 >> 8) & 0xff] ^ TE2[(x1 >> 16) & 0xff] ^ TE3[x2 >>> 24] ^ w[round + 3];
						x0 = TE0[y0 & 0xff] ^ TE1[(y1 >> 8) & 0xff] ^ TE2[(y2 >> 16) & 0xff] ^ TE3[y3 >>> 24] ^ w[round + 4];
						x1 = TE0[y1 & 0xff] ^ TE1[(y2 >> 8) & 0xff] ^ TE2[(y3 >> 16) & 0xff] ^ TE3[y0 >>> 24] ^ w[round + 5];
						x2 = TE0[y2 & 0xff] ^ TE1[(y3 >> 8) & 0xff] ^ TE2[(y0 >> 16) & 0xff] ^ TE3[y1 >>> 24] ^ w[round + 6];
						x3 = TE0[y3 & 0xff] ^ TE1[(y0 >> 8) & 0xff] ^ TE2[(y1 >> 16) & 0xff] ^ TE3[y2 >>> 24] ^ w[round + 7];
					}

					int y0 = TE0[x0 & 0xff] ^ TE1[(x1 >> 8) & 0xff] ^ TE2[(x2 >> 16) & 0xff] ^ TE3[x3 >>> 24] ^ w[round];
					int y1 = TE0[x1 & 0xff] ^ TE1[(x2 >> 8) & 0xff] ^ TE2[(x3 >> 16) & 0xff] ^ TE3[x0 >>> 24] ^ w[round + 1];
					int y2 = TE0[x2 & 0xff] ^ TE1[(x3 >> 8) & 0xff] ^ TE2[(x0 >> 16) & 0xff] ^ TE3[x1 >>> 24] ^ w[round + 2];
					int y3 = TE0[x3 & 0xff] ^ TE1[(x0 >> 8) & 0xff] ^ TE2[(x1 >> 16) & 0xff] ^ TE3[x2 >>> 24] ^ w[round + 3];

					/* final round without MixColumns */
					stream0 = (SBOX[y0 & 0xff] & 0xff) ^ ((SBOX[(y1 >> 8) & 0xff] & 0xff) << 8) ^
							((SBOX[(y2 >> 16) & 0xff] & 0xff) << 16) ^ (SBOX[y3 >>> 24] << 24) ^ w[round + 4];
					stream1 = (SBOX[y1 & 0xff] & 0xff) ^ ((SBOX[(y2 >> 8) & 0xff] & 0xff) << 8) ^
							((SBOX[(y3 >> 16) & 0xff] & 0xff) << 16) ^ (SBOX[y0 >>> 24] << 24) ^ w[round + 5];
					stream2 = (SBOX[y2 & 0xff] & 0xff) ^ ((SBOX[(y3 >> 8) & 0xff] & 0xff) << 8) ^
							((SBOX[(y0 >> 16) & 0xff] & 0xff) << 16) ^ (SBOX[y1 >>> 24] << 24) ^ w[round + 6];
					stream3 = (SBOX[y3 & 0xff] & 0xff) ^ ((SBOX[(y0 >> 8) & 0xff] & 0xff) << 8) ^
							((SBOX[(y1 >> 16) & 0xff] & 0xff) << 16) ^ (SBOX[y2 >>> 24] << 24) ^ w[round + 7];
				}
				try {
					switch (position % 8) {
						case 0: chars[position] ^= stream0 >> 16; break;
						case 1: chars[position] ^= stream0; break;
						case 2: chars[position] ^= stream1 >> 16; break;
						case 3: chars[position] ^= stream1; break;
						case 4: chars[position] ^= stream2 >> 16; break;
						case 5: chars[position] ^= stream2; break;
						case 6: chars[position] ^= stream3 >> 16; break;
						case 7: chars[position] ^= stream3; break;
					}
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}

		return new String(chars);
	}

	/**
	 * Rethrows any throwable without declaring it.
	 * @param thrown throwable to rethrow
	 * @return never returns normally
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
