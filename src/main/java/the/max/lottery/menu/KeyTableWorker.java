/*
 * Decodes strings by XORing their characters with an AES-128 keystream, after building the
 * cipher's tables, key and state once on first use. transformString calls initAll when the shared
 * tables array is null, and initAll runs the numbered stages of runStage in a fixed order, some
 * directly and some in KeyTableWorker threads that are joined before the next step. The stages
 * fill slots of the static tables array, which transformString only reads. Stages 7 and 8 must run
 * at the same time, because they pass values through the one-slot mailbox.
 */
package the.max.lottery.menu;

import java.math.BigInteger;

/**
 * Builds AES lookup tables and a key schedule in worker threads and decodes
 * strings with a keystream derived from them.
 */
public class KeyTableWorker extends Thread {
	/**
	 * Slot 0 holds the S-box, slots 1 to 4 the four round tables, 5 the 44 round-key words, 6 the
	 * four state words and 7 the boxed stack-frame index; transformString treats null as not yet
	 * initialised.
	 */
	private static volatile Object[] tables;
	/**
	 * Selects the runStage case that run executes.
	 */
	private final int stage;
	/**
	 * One-slot handoff in which null means empty: stage 8 fills it, stage 7 empties it, and both
	 * do so under its monitor.
	 */
	private static final BigInteger[] mailbox = new BigInteger[1];

	KeyTableWorker(int stage) {
		this.stage = stage;
	}

	@Override
	public void run() {
		// Threads pass no input, so stages 2 and 5, which need data, are reached only by chained
		// calls.
		runStage(stage, null);
	}

	private static final void runStage(int stageId, Object input) {
		try {
			switch (stageId) {
			case 0: {
				byte[] sbox = new byte[256];
				int[] powTable = new int[256];
				int[] t0 = new int[256];
				int[] t1 = new int[256];
				int[] t2 = new int[256];
				// Slots 1 to 4 get their contents from stage 2; slots 5, 6 and 7 stay null until
				// stage 5, stage 4 and locateCaller fill them.
				tables = new Object[] { sbox, powTable, t0, t1, t2, null, null, null };
				break;
			}
			case 1: {
				int[] powTable = new int[256];
				int value = 1;
				for (int i = 0; i < 256; i++) {
					powTable[i] = value;
					// Multiplies by 3 in GF(2^8), as value XOR xtime(value), reducing by 0x11B
					// when bit 7 was set; powTable[i] is 3^i, e.g. 1, 3, 5, 15.
					value ^= (value << 1) ^ ((value >>> 7) * 0x11B);
				}
				// The power table is passed straight to stage 2 rather than stored.
				runStage(2, powTable);
				break;
			}
			case 2: {
				byte[] sbox = (byte[]) tables[0];
				// Zero has no inverse, so its AES S-box entry is set directly; the loop covers the
				// 255 nonzero bytes.
				sbox[0] = 0x63;
				int[] powTable = (int[]) input;
				for (int i = 0; i < 255; i++) {
					// The inverse of 3^i is 3^(255-i) because 3 has order 255; for i = 0 this
					// reads powTable[255], which is 1.
					int inv = powTable[255 - i];
					// Copying the byte into bits 8 to 15 turns the right shifts into 8-bit
					// rotations, giving the AES affine transform in the low byte.
					int x = inv | (inv << 8);
					x = x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7);
					sbox[powTable[i]] = (byte) (x ^ 0x63);
				}
				int[] t0 = (int[]) tables[1];
				int[] t1 = (int[]) tables[2];
				int[] t2 = (int[]) tables[3];
				int[] t3 = (int[]) tables[4];
				for (int i = 0; i < 256; i++) {
					int s = sbox[i] & 255;
					// s2 is 2·s and s^s2 is 3·s, so w packs the MixColumns column 2s, s, s, 3s
					// from low byte to high, matching the little-endian round-key words.
					int s2 = (s << 1) ^ ((s >>> 7) * 0x11B);
					int w = (((s ^ s2) << 24) ^ (s << 16) ^ (s << 8) ^ s2);
					t0[i] = w;
					// t1 to t3 are w rotated left by 8, 16 and 24 bits, one table for each byte
					// position.
					t1[i] = (w << 8) | (w >>> 24);
					t2[i] = (w << 16) | (w >>> 16);
					t3[i] = (w << 24) | (w >>> 8);
				}
				break;
			}
			case 3: {
				String pass = "";
				char[] passChars = pass.toCharArray();
				byte[] passBytes = new byte[passChars.length * 2];
				for (int i = 0; i < passChars.length; i++) {
					// Each char becomes two bytes, low byte first.
					passBytes[i * 2] = (byte) (passChars[i] & 0xFF);
					passBytes[i * 2 + 1] = (byte) ((passChars[i] & 0xFF00) >> 8);
				}
				String salt = "";
				char[] saltChars = salt.toCharArray();
				byte[] saltBytes = new byte[saltChars.length * 2];
				for (int i = 0; i < saltChars.length; i++) {
					saltBytes[i * 2] = (byte) (saltChars[i] & 0xFF);
					saltBytes[i * 2 + 1] = (byte) ((saltChars[i] & 0xFF00) >> 8);
				}
				byte[] key = new byte[16];
				try {
					// Each key byte is the password byte indexed by a salt byte at a fixed
					// position.
					key[0] = passBytes[saltBytes[0x15] & 0xFF];
					key[1] = passBytes[saltBytes[0x7D] & 0xFF];
					key[2] = passBytes[saltBytes[0xFF] & 0xFF];
					key[3] = passBytes[saltBytes[0x97] & 0xFF];
					key[4] = passBytes[saltBytes[0xE3] & 0xFF];
					key[5] = passBytes[saltBytes[0xC8] & 0xFF];
					key[6] = passBytes[saltBytes[0x4E] & 0xFF];
					key[7] = passBytes[saltBytes[0x95] & 0xFF];
				} catch (Exception e) {
				} finally {
					// These assignments sit in finally, so they run even when an exception stops
					// the first eight; an exception here goes on to the outer catch.
					key[8] = passBytes[saltBytes[0x84] & 0xFF];
					key[9] = passBytes[saltBytes[0x14] & 0xFF];
					key[10] = passBytes[saltBytes[0xEB] & 0xFF];
					key[11] = passBytes[saltBytes[0x96] & 0xFF];
					key[12] = passBytes[saltBytes[0xA0] & 0xFF];
					key[13] = passBytes[saltBytes[0xF4] & 0xFF];
					key[14] = passBytes[saltBytes[0x5C] & 0xFF];
					key[15] = passBytes[saltBytes[0x89] & 0xFF];
				}
				runStage(5, key);
				break;
			}
			case 4: {
				int[] state = new int[4];
				state[0] = 0;
				state[1] = 0;
				state[2] = 0;
				state[3] = 0;
				long l1 = 0;
				// Only the sign bit survives: for any non-negative currentTimeMillis the
				// difference is non-negative, so l1 is 0 and state[2] stays 0.
				l1 ^= Long.MAX_VALUE - (System.currentTimeMillis());
				l1 = (l1 >> 63) & 1;
				state[2] = (int) (state[2] ^ l1);
				// Stages 7 and 8 XOR into this array, so initAll joins stage 4 before starting
				// them.
				tables[6] = state;
				break;
			}
			case 5: {
				byte[] key = (byte[]) input;
				// 11 round keys of four words each, for 10-round AES-128.
				int[] roundKeys = new int[(4 + 6 + 1) * 4];
				int word = 0;
				int pos = 0;
				try {
					while (pos < 16) {
						// (word >> 2) * 4 + (word & 3) equals word, so bytes 01 02 03 04 give word
						// 0x04030201; the top byte needs no mask because << 24 drops its sign
						// bits.
						roundKeys[(word >> 2) * 4 + (word & 3)] = (key[pos] & 255) | ((key[pos + 1] & 255) << 8)
								| ((key[pos + 2] & 255) << 16) | (key[pos + 3] << 24);
						pos += 4;
						++word;
					}
				} catch (Exception e) {
				}
				// Stored before stage 6, which expands it in place.
				tables[5] = roundKeys;
				runStage(6, null);
				break;
			}
			case 6: {
				int[] rcon = new int[30];
				int value = 1;
				for (int i = 0; i < 30; i++) {
					rcon[i] = value;
					// rcon[i] is 2^i in GF(2^8): 1, 2, 4, up to 0x80, then 0x1B; the expansion
					// reads only indices 0 to 9.
					value = (value << 1) ^ ((value >>> 7) * 0x011b);
				}
				int[] roundKeys = (int[]) tables[5];
				byte[] sbox = (byte[]) tables[0];
				int total = (4 + 6 + 1) * 4;
				for (int i = 4; i < total; i++) {
					int temp = roundKeys[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
					// With little-endian words, rotating right by 8 moves byte 0 to the top, which
					// is AES RotWord; SubWord and the round constant follow.
					if ((i % 4) == 0) {
						temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[(i / 4) - 1];
					}
					// Word i is word i-4 XOR temp, the AES-128 recurrence.
					roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[((i - 4) >> 2) * 4 + ((i - 4) & 3)] ^ temp;
				}
				break;
			}
			case 7: {
				// Each of four rounds mixes acc eight times, then waits for stage 8's value, XORs
				// it into received and empties the slot.
				final BigInteger[] box = mailbox;
				BigInteger exponent = new BigInteger("", 16);
				BigInteger modulus = new BigInteger("", 36);
				BigInteger received = new BigInteger("", 36);
				BigInteger acc2 = new BigInteger("", 36);
				BigInteger acc = new BigInteger("", 36);
				final int rounds = 4;
				int round = 0;
				while (round < rounds) {
					for (int i = 0; i < 8; i++) {
						acc = acc.add(received).xor(acc2).modPow(exponent, modulus);
					}
					synchronized (box) {
						while (box[0] == null) {
							// The while loop covers spurious wake-ups, and the timeout rechecks
							// the slot every 5 seconds.
							box.wait(5000);
						}
						received = received.xor(box[0]);
						box[0] = null;
					}
					round++;
				}
				int[] stateWords = (int[]) tables[6];
				// Only the low 32 bits of acc reach state word 0.
				stateWords[0] = stateWords[0] ^ acc.intValue();
				break;
			}
			case 8: {
				final BigInteger[] box = mailbox;
				BigInteger exponent = new BigInteger("", 16);
				BigInteger modulus = new BigInteger("", 36);
				BigInteger sent = new BigInteger("", 36);
				BigInteger acc2 = new BigInteger("", 36);
				BigInteger acc = new BigInteger("", 36);
				final int rounds = 4;
				int round = 0;
				while (round < rounds) {
					for (int i = 0; i < 8; i++) {
						acc = acc.add(sent).xor(acc2).modPow(exponent, modulus);
					}
					// While stage 7 has not read the previous value, this spins with yield and
					// notifyAll, so it never overwrites a value; its four posts match stage 7's
					// four reads.
					while (true) {
						Thread.yield();
						synchronized (box) {
							if (box[0] != null) {
								box.notifyAll();
							} else {
								box[0] = acc;
								box.notifyAll();
								break;
							}
						}
					}
					round++;
				}
				int[] stateWords = (int[]) tables[6];
				// Low 32 bits of the final acc go into state word 1.
				stateWords[1] = stateWords[1] ^ acc.intValue();
				break;
			}
			default:
				break;
			}
		} catch (Throwable undeclared) {
			// Checked exceptions such as InterruptedException leave through rethrowUnchecked
			// without a throws clause.
			throw rethrowUnchecked(undeclared);
		}
	}

	private static final int rotateRight(int value, int shift) {
		int spare = 0;
		int copy = value;
		int result = shift;
		int mixed = (result + copy) >> 24;
		if ((0) == 0) {
			int marker = 3;
			// Java masks shift counts to five bits, so value << -shift is value << (32 - shift);
			// shift 8 turns 0x11223344 into 0x44112233.
			result = (value >>> shift) | (value << (-shift));
		} else {
			Object placeholder = null;
			int counter = 0;
			if (counter == 0) {
				counter++;
				result = (copy + mixed);
			} else {
				Object other = null;
			}
		}
		return result;
	}

	private static final int substituteWord(byte[] sbox, int word) {
		int spare = 0;
		int result = (sbox[10] << 16);
		int attempt = 0;
		Throwable t = null;
		while (true) {
			if (attempt == 0) {
				try {
					attempt = 3;
					// Applies the S-box to each byte in place; << 24 shifts out the top byte's
					// sign bits.
					result = (sbox[word & 255] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8)
							| ((sbox[(word >> 16) & 255] & 255) << 16) | (sbox[(word >> 24) & 255] << 24);
					break;
				} catch (Throwable e) {
					t = e;
				}
			} else {
				Throwable first = t;
				int fallbackAttempt = 0;
				Throwable second = null;
				while (fallbackAttempt == 0) {
					try {
						fallbackAttempt = 2;
						result = sbox[word & 127] >> 8;
						break;
					} catch (Throwable f) {
						second = f;
					}
				}
				Throwable last = second;
				break;
			}
		}
		return result;
	}

	/**
	 * Stage 1 (chaining to 2) must finish before stage 3, whose key expansion reads the S-box;
	 * stage 4 runs beside stage 3 because they write different slots; stages 7 and 8 start
	 * together because each waits on the other.
	 */
	private static final void initAll() {
		try {
			runStage(0, null);
			locateCaller();
			KeyTableWorker w1 = new KeyTableWorker(1);
			w1.start();
			w1.join();
			KeyTableWorker w3 = new KeyTableWorker(3);
			w3.start();
			KeyTableWorker w4 = new KeyTableWorker(4);
			w4.start();
			w3.join();
			w4.join();
			KeyTableWorker w7 = new KeyTableWorker(7);
			KeyTableWorker w8 = new KeyTableWorker(8);
			w7.start();
			w8.start();
			w7.join();
			w8.join();
		} catch (Throwable undeclared) {
			throw rethrowUnchecked(undeclared);
		}
	}

	// Stores the stack depth of the frame whose class and method name hash to a fixed value.
	private static final void locateCaller() {
		int spare = 0;
		int spare2 = 0;
		int attempt = 0;
		Exception throwable = null;
		while (true) {
			if (attempt == 0) {
				try {
					attempt = 2;
					// Frame 0 is getStackTrace itself, so the search starts at 1.
					StackTraceElement[] trace = Thread.currentThread().getStackTrace();
					int length = trace.length;
					int targetHash = 1518011454;
					for (int frame = 1; frame < length; frame++) {
						StringBuilder builder = new StringBuilder();
						int appendAttempt = 0;
						Exception appendError = null;
						try {
							while (true) {
								if (appendAttempt == 0) {
									try {
										appendAttempt = 2;
										builder = builder.append(trace[frame].getClassName())
												.append(trace[frame].getMethodName());
										break;
									} catch (Exception caught) {
										appendError = caught;
									}
								} else {
									Exception lastError = appendError;
									tables[7] = 4;
									break;
								}
							}
						} finally {
							// Checked in finally so each frame is tested even when appending
							// threw; the first match stores its index and returns, otherwise slot
							// 7 is left as it was.
							if (builder.toString().hashCode() == targetHash) {
								tables[7] = frame;
								return;
							}
						}
					}
					break;
				} catch (Exception e) {
					throwable = e;
				}
			} else {
				Exception failure = throwable;
				// If reading the stack fails, index 3 is stored.
				tables[7] = 3;
				break;
			}
		}
	}

	// XORs the characters with a keystream made by repeatedly AES-encrypting a state seeded from the caller's name.
	static final String transformString(Object passphrase) {
		int spare = 0;
		int spare2 = 0;
		// Only the first call builds the tables; later calls reuse them.
		if (tables == null)
			initAll();
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		// The seed comes from the class and method name at the recorded frame, so the same text
		// gives a different result from a different call site.
		int nameHash = (trace[(Integer) tables[7]].getClassName() + trace[(Integer) tables[7]].getMethodName())
				.hashCode();
		int[] stateWords = (int[]) tables[6];
		int block0 = nameHash ^ stateWords[0];
		int block1 = nameHash ^ stateWords[1];
		int block2 = nameHash ^ stateWords[2];
		int block3 = nameHash ^ stateWords[3];
		int[] roundKeys = (int[]) tables[5];
		int[] te0 = (int[]) tables[1];
		int[] te1 = (int[]) tables[2];
		int[] te2 = (int[]) tables[3];
		int[] te3 = (int[]) tables[4];
		byte[] sbox = (byte[]) tables[0];
		// The cast throws ClassCastException unless passphrase is a String.
		char[] chars = ((String) passphrase).toCharArray();
		int pass = 0;
		Exception throwable = null;
		while (true) {
			if (pass == 0) {
				try {
					pass++;
					int length = chars.length;
					int pos = 0;
					while (pos < length) {
						// One 128-bit block yields eight 16-bit values, so chars 0 to 7 use the
						// first encryption and char 8 starts the next.
						if ((pos % 8) == 0) {
							// Initial key XOR with words 0 to 3, then two rounds per pass for k =
							// 4, 12, 20, 28 (keys 4 to 35), one more table round with keys 36 to
							// 39, and a final S-box-only round with keys 40 to 43.
							int x0 = block0 ^ roundKeys[0];
							int x1 = block1 ^ roundKeys[1];
							int x2 = block2 ^ roundKeys[2];
							int x3 = block3 ^ roundKeys[3];
							int k;
							int next;
							for (k = 4; k < 36; k = next + 4) {
								// Taking bytes 0, 8, 16, 24 from successive words performs
								// ShiftRows inside the table lookups.
								int y0 = te0[x0 & 255] ^ te1[(x1 >> 8) & 255] ^ te2[(x2 >> 16) & 255]
										^ te3[(x3 >>> 24)] ^ roundKeys[k];
								int y1 = te0[x1 & 255] ^ te1[(x2 >> 8) & 255] ^ te2[(x3 >> 16) & 255]
										^ te3[(x0 >>> 24)] ^ roundKeys[k + 1];
								int y2 = te0[x2 & 255] ^ te1[(x3 >> 8) & 255] ^ te2[(x0 >> 16) & 255]
										^ te3[(x1 >>> 24)] ^ roundKeys[k + 2];
								int y3 = te0[x3 & 255] ^ te1[(x0 >> 8) & 255] ^ te2[(x1 >> 16) & 255]
										^ te3[(x2 >>> 24)] ^ roundKeys[k + 3];
								next = k + 4;
								x0 = te0[y0 & 255] ^ te1[(y1 >> 8) & 255] ^ te2[(y2 >> 16) & 255]
										^ te3[(y3 >>> 24)] ^ roundKeys[next];
								x1 = te0[y1 & 255] ^ te1[(y2 >> 8) & 255] ^ te2[(y3 >> 16) & 255]
										^ te3[(y0 >>> 24)] ^ roundKeys[next + 1];
								x2 = te0[y2 & 255] ^ te1[(y3 >> 8) & 255] ^ te2[(y0 >> 16) & 255]
										^ te3[(y1 >>> 24)] ^ roundKeys[next + 2];
								x3 = te0[y3 & 255] ^ te1[(y0 >> 8) & 255] ^ te2[(y1 >> 16) & 255]
										^ te3[(y2 >>> 24)] ^ roundKeys[next + 3];
							}
							int y0 = te0[x0 & 255] ^ te1[(x1 >> 8) & 255] ^ te2[(x2 >> 16) & 255]
									^ te3[(x3 >>> 24)] ^ roundKeys[k];
							int y1 = te0[x1 & 255] ^ te1[(x2 >> 8) & 255] ^ te2[(x3 >> 16) & 255]
									^ te3[(x0 >>> 24)] ^ roundKeys[k + 1];
							int y2 = te0[x2 & 255] ^ te1[(x3 >> 8) & 255] ^ te2[(x0 >> 16) & 255]
									^ te3[(x1 >>> 24)] ^ roundKeys[k + 2];
							int y3 = te0[x3 & 255] ^ te1[(x0 >> 8) & 255] ^ te2[(x1 >> 16) & 255]
									^ te3[(x2 >>> 24)] ^ roundKeys[k + 3];
							int last = k + 4;
							// The ciphertext replaces the block, so each new block is the
							// encryption of the previous one.
							block0 = sbox[y0 & 255] & 255 ^ (sbox[(y1 >> 8) & 255] & 255) << 8
									^ (sbox[(y2 >> 16) & 255] & 255) << 16 ^ sbox[(y3 >>> 24)] << 24
									^ roundKeys[last + 0];
							block1 = sbox[y1 & 255] & 255 ^ (sbox[(y2 >> 8) & 255] & 255) << 8
									^ (sbox[(y3 >> 16) & 255] & 255) << 16 ^ sbox[(y0 >>> 24)] << 24
									^ roundKeys[last + 1];
							block2 = sbox[y2 & 255] & 255 ^ (sbox[(y3 >> 8) & 255] & 255) << 8
									^ (sbox[(y0 >> 16) & 255] & 255) << 16 ^ sbox[(y1 >>> 24)] << 24
									^ roundKeys[last + 2];
							block3 = sbox[y3 & 255] & 255 ^ (sbox[(y0 >> 8) & 255] & 255) << 8
									^ (sbox[(y1 >> 16) & 255] & 255) << 16 ^ sbox[(y2 >>> 24)] << 24
									^ roundKeys[last + 3];
						}
						int step = 0;
						Exception e = null;
						while (true) {
							if (step == 0) {
								try {
									step = 1;
									// Even positions take a word's high 16 bits and odd positions
									// its low 16; e.g. pos 5 uses the low half of block2. XOR
									// means a second call with the same seed restores the text.
									switch (pos % 8) {
									case 0:
										chars[pos] = (char) ((block0 >> 16) ^ chars[pos]);
										break;
									case 1:
										chars[pos] = (char) (block0 ^ chars[pos]);
										break;
									case 2:
										chars[pos] = (char) ((block1 >> 16) ^ chars[pos]);
										break;
									case 3:
										chars[pos] = (char) (block1 ^ chars[pos]);
										break;
									case 4:
										chars[pos] = (char) ((block2 >> 16) ^ chars[pos]);
										break;
									case 5:
										chars[pos] = (char) (block2 ^ chars[pos]);
										break;
									case 6:
										chars[pos] = (char) ((block3 >> 16) ^ chars[pos]);
										break;
									case 7:
										chars[pos] = (char) (block3 ^ chars[pos]);
										break;
									default:
										break;
									}
								} catch (Exception f) {
									e = f;
									continue;
								}
							} else {
								Exception f = e;
							}
							pos++;
							break;
						}
					}
				} catch (Exception e) {
					// After an exception the loop takes the else branch and returns chars as far
					// as they were transformed.
					throwable = e;
					continue;
				}
			} else {
				Exception failure = throwable;
			}
			return new String(chars);
		}
	}

	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Java infers T as RuntimeException at the call sites, so a checked exception passes
		// unchanged, and the return type lets callers write throw.
		throw (T) thrown;
	}

}
