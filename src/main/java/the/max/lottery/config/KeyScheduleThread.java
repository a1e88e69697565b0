package the.max.lottery.config;

import java.math.BigInteger;

/**
 * Builds AES lookup tables and a key schedule in numbered stages, some on worker threads, the
 * first time decryptString is called.
 */
public class KeyScheduleThread extends Thread {
	/**
	 * Slots: 0 S-box, 1 to 4 T-tables, 5 expanded round keys, 6 four-word stack key, 7 stack frame
	 * index. Stage 0 must run before any other stage touches them.
	 */
	private static volatile Object[] tables;
	private final int stage;
	/**
	 * One-slot handoff from stage 8 to stage 7; null means empty. All access to it synchronizes on
	 * the array.
	 */
	private static final BigInteger[] mailbox = new BigInteger[1];
	KeyScheduleThread(int s) { stage = s; }

	@Override
	public void run() { runStage(stage, null); }

	private static final void runStage(int stage, Object arg) {
		try {
			switch (stage) {
				case 0: {
					// stage 0: allocate tables
					byte[] sBox            = new byte[256];
					int[]  t0              = new int[256];
					int[]  t1              = new int[256];
					int[]  t2              = new int[256];
					int[]  t3              = new int[256];
					int[]  roundKeys       = null;
					int[]  stackKey        = null;
					Object stackFrameIndex = null;
					tables = new Object[]{sBox, t0, t1, t2, t3, roundKeys, stackKey, stackFrameIndex};
					break;
				}

				case 1: {
					// stage 1: compute powers of generator for AES S-Box
					int[] pow = new int[256];
					// Multiplying by 3 in GF(2^8) makes pow[i] equal to 3 to the power i. The
					// 0x11b term reduces whenever bit 7 was set, so values stay under 256: 1, 3,
					// 5, 15, 17, ...
					int x = 0x01;
					for (int i = 0; i < 256; i++) {
						pow[i] = x;
						x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
					}
					runStage(2, pow);
					break;
				}

				case 2: {
					// stage 2: build S-Box + T-Tables
					byte[] sBox = (byte[]) tables[0];
					int[]  pow  = (int[]) arg;
					// Zero has no inverse, so its entry is set directly; the loop fills the other
					// 255 values.
					sBox[0x00] = (byte) 0x63;
					for (int i = 0; i < 255; i++) {
						// Since 3^255 = 1, the inverse of pow[i] is pow[255 - i]. For i = 0 this
						// reads pow[255], which is 1.
						int invX = pow[(0xFF - i) & 0xFF];
						// Doubling the byte into bits 8 to 15 lets the right shifts below act as
						// 8-bit rotations for the affine step.
						invX = invX | (invX << 8);
						byte afterAffine = (byte) (0x63 ^ (invX ^
								(invX >> 4) ^ (invX >> 5) ^
								(invX >> 6) ^ (invX >> 7)));
						sBox[pow[i] & 0xFF] = afterAffine;
					}
					int[] t0 = (int[]) tables[1];
					int[] t1 = (int[]) tables[2];
					int[] t2 = (int[]) tables[3];
					int[] t3 = (int[]) tables[4];
					for (int i = 0; i < 256; i++) {
						int pFwd = sBox[i] & 0xFF;
						// This is the S-box value times 2 in GF(2^8). The word packs 3s, s, s, 2s
						// from the high byte down.
						int pInv = (pFwd << 1) ^ ((pFwd >>> 7) * 0x11b);
						int t = (pFwd ^ pInv) << 24;
						t ^= pFwd << 16;
						t ^= pFwd << 8;
						t ^= pInv;
						t0[i] = t;
						// A shift by -8 is a shift by 24 because Java masks int shift distances to
						// 5 bits. t1, t2 and t3 are t0 rotated left by 8, 16 and 24.
						t1[i] = (t << 8 | t >>> -8);
						t2[i] = (t << 16 | t >>> -16);
						t3[i] = (t << 24 | t >>> -24);
					}
					break;
				}

				case 3: {
					// stage 3: derive the AES key, then expand it (runs in a separate thread)
					byte[] keyTable;
					byte[] keyIndex;
					keyTable = new byte[ "".toCharArray().length * 2 ];
					for (int i = 0; i < "".toCharArray().length; i++) {
						keyTable[ i * 2 ] = (byte) ( "".toCharArray()[ i ] & 0xFF );
						keyTable[ i * 2 + 1 ] = (byte) ( ( "".toCharArray()[ i ] & 0xFF00 ) >> 8 );
					}
					keyIndex = new byte[ "".toCharArray().length * 2 ];
					for (int i = 0; i < "".toCharArray().length; i++) {
						keyIndex[ i * 2 ] = (byte) ( "".toCharArray()[ i ] & 0xFF );
						keyIndex[ i * 2 + 1 ] = (byte) ( ( "".toCharArray()[ i ] & 0xFF00 ) >> 8 );
					}
					byte[] raw = new byte[16];
					try {
						raw[ 0 ] = keyTable[ keyIndex[ 0xF5 ] & 0xFF ];
						raw[ 1 ] = keyTable[ keyIndex[ 0x83 ] & 0xFF ];
						raw[ 2 ] = keyTable[ keyIndex[ 0x87 ] & 0xFF ];
						raw[ 3 ] = keyTable[ keyIndex[ 0x6B ] & 0xFF ];
						raw[ 4 ] = keyTable[ keyIndex[ 0xF2 ] & 0xFF ];
						raw[ 5 ] = keyTable[ keyIndex[ 0xAD ] & 0xFF ];
						raw[ 6 ] = keyTable[ keyIndex[ 0x74 ] & 0xFF ];
						raw[ 7 ] = keyTable[ keyIndex[ 0x80 ] & 0xFF ];
					} catch (final Exception e) {
						/* silent */
					} finally {
						raw[ 8 ] = keyTable[ keyIndex[ 0xF6 ] & 0xFF ];
						raw[ 9 ] = keyTable[ keyIndex[ 0x53 ] & 0xFF ];
						raw[ 10 ] = keyTable[ keyIndex[ 0xE6 ] & 0xFF ];
						raw[ 11 ] = keyTable[ keyIndex[ 0xE3 ] & 0xFF ];
						raw[ 12 ] = keyTable[ keyIndex[ 0xD0 ] & 0xFF ];
						raw[ 13 ] = keyTable[ keyIndex[ 0xC5 ] & 0xFF ];
						raw[ 14 ] = keyTable[ keyIndex[ 0x6A ] & 0xFF ];
						raw[ 15 ] = keyTable[ keyIndex[ 0xCC ] & 0xFF ];
					}
					// Stage 5 runs on this same thread, so the schedule is complete when
					// initTables joins this worker.
					runStage(5, raw);
					break;
				}

				case 4: {
					// stage 4: stack key
					int[] sk = new int[4];
					sk[0] = 1502432439;
					sk[1] = -706266971;
					sk[2] = 506277196;
					sk[3] = 398036994;
					// The difference is negative, setting the bit, only when currentTimeMillis is
					// negative. Otherwise sk[2] is left unchanged.
					long overflowBit = (Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1L;
					sk[2] ^= (int) overflowBit;
					tables[6] = sk;
					break;
				}

				case 5: {
					// stage 5: load the raw key into the first schedule words
					byte[] kb = (byte[]) arg;
					// A 128-bit key gives 4 key words, 10 rounds and 11 round keys, so 44 schedule
					// words.
					int keySize = 128 / 32, iters = keySize + 6, ksRows = iters + 1;
					int[] ke = new int[ksRows * 4];
					int i = 0, r = 0;
					try {
						while (r < keySize * 4) {
							// Little-endian packing, so word i sits at index i. The top byte needs
							// no mask because the shift by 24 drops its sign bits.
							ke[(i >> 2) * 4 + (i & 3)] =
									(kb[r] & 0xFF)
											| ((kb[r+1] & 0xFF) << 8)
											| ((kb[r+2] & 0xFF) << 16)
											| (kb[r+3] << 24);
							r += 4; i++;
						}
					} catch (final Exception e) { }
					tables[5] = ke;
					runStage(6, null);
					break;
				}

				case 6: {
					// stage 6: expand key schedule
					final int AES_R1 = 0x11b;
					int[] Rcon = new int[30];
					int r = 0x01;
					for (int i = 0; i < 30; i++) {
						Rcon[i] = r;
						// Rcon runs 1, 2, 4, ..., 0x80, 0x1b, 0x36. Only the first 10 are read,
						// since i / 4 - 1 reaches 9 at most.
						r = (r << 1) ^ ((r >>> 7) * AES_R1);
					}
					int[] ke = (int[]) tables[5];
					byte[] sBox = (byte[]) tables[0];
					int iters = 4 + 6;
					int words = 4 * (iters + 1);
					for (int i = 4, prev; i < words; i++) {
						prev = ke[(((i-1) >> 2) * 4) + ((i-1) & 3)];
						if (i % 4 == 0) {
							// With little-endian words, rotating right by 8 is the AES RotWord
							// step.
							prev = subWord(sBox, rotateRight(prev, 8)) ^ Rcon[i / 4 - 1];
						}
						ke[(((i >> 2) * 4) + (i & 3))] =
								ke[(((i-4) >> 2) * 4) + ((i-4) & 3)] ^ prev;
					}
					break;
				}

				case 7: {
					// stage 7: mod-exp (a), then XOR result into sk[0]
					BigInteger[] msg = mailbox;
					BigInteger defaultExp = new BigInteger("", 16);
					BigInteger defaultMod = new BigInteger("", 36);
					BigInteger defaultDecrypted = new BigInteger("", 36);
					BigInteger defaultRandom = new BigInteger("", 36);
					BigInteger defaultState = new BigInteger("", 36);
					BigInteger state = defaultState;
					// Each of the 4 blocks waits for one value from stage 8, so stages 7 and 8
					// must run at the same time.
					for (int block = 0; block < 4; block++) {
						for (int i = 0; i < 8; i++) {
							state = state.add(defaultDecrypted)
									.xor(defaultRandom)
									.modPow(defaultExp, defaultMod);
						}
						synchronized (msg) {
							while (msg[0] == null) {
								// The timed wait re-checks the slot at least every 5 seconds, even
								// if a notify is missed.
								msg.wait(5000L);
							}
							defaultDecrypted = defaultDecrypted.xor(msg[0]);
							msg[0] = null;
						}
					}
					int[] stateArr = (int[]) tables[6];
					// Only the low 32 bits of the result are mixed into the stack key.
					stateArr[0] ^= state.intValue();
					break;
				}

				case 8: {
					// stage 8: mod-exp (b), then XOR result into sk[1]
					BigInteger[] msg = mailbox;
					BigInteger defaultExp = new BigInteger("", 16);
					BigInteger defaultMod = new BigInteger("", 36);
					BigInteger defaultDecrypted = new BigInteger("", 36);
					BigInteger defaultRandom = new BigInteger("", 36);
					BigInteger defaultState = new BigInteger("", 36);
					BigInteger state = defaultState;
					for (int block = 0; block < 4; block++) {
						for (int i = 0; i < 8; i++) {
							state = state.add(defaultDecrypted)
									.xor(defaultRandom)
									.modPow(defaultExp, defaultMod);
						}
						while (true) {
							Thread.yield();
							synchronized (msg) {
								// The slot still holds the previous value, so wake stage 7 and
								// retry after yielding.
								if (msg[0] != null) { msg.notifyAll(); continue; }
								msg[0] = state;
								msg.notifyAll();
								break;
							}
						}
					}
					int[] stateArr = (int[]) tables[6];
					stateArr[1] ^= state.intValue();
					break;
				}
			}
		} catch (Throwable t) {
			// Rethrows checked exceptions such as InterruptedException out of run without wrapping
			// them.
			throw sneakyThrow(t);
		}
	}

	/**
	 * For n from 1 to 31, x << -n is x << (32 - n).
	 */
	private static final int rotateRight(int x, int n) { return (x >>> n) | (x << -n); }

	/**
	 * Substitutes each byte of w through the S-box. The top byte is unmasked because << 24 drops
	 * sign bits.
	 */
	private static final int subWord(byte[] sBox, int w) {
		int fallback = sBox[0x0a] << 16;
		try { return (sBox[w & 0xFF] & 0xFF)
				| ((sBox[(w >> 8) & 0xFF] & 0xFF) << 8)
				| ((sBox[(w >> 16) & 0xFF] & 0xFF) << 16)
				| (sBox[(w >> 24) & 0xFF] << 24); }
		catch (final Throwable t) {
			try { return sBox[w & 0x7f] >> 8; }
			catch (final Throwable t2) { return fallback; }
		}
	}

	/**
	 * Order matters. Stage 0 allocates the tables, stage 1 (through stage 2) builds the S-box that
	 * stage 6 needs, and stage 4 stores the stack key that stages 7 and 8 then modify.
	 */
	private static final void initTables() throws InterruptedException {
		// stage 0: allocate
		runStage(0, null);
		captureStackKey();
		KeyScheduleThread powWorker = new KeyScheduleThread(1); // stage 1
		powWorker.start(); powWorker.join();
		KeyScheduleThread keyWorker = new KeyScheduleThread(3); // stage 3
		keyWorker.start();
		KeyScheduleThread stackKeyWorker = new KeyScheduleThread(4); // stage 4
		stackKeyWorker.start();
		keyWorker.join(); stackKeyWorker.join();
		// key expansion runs inside stage 3 once the raw key is derived
		KeyScheduleThread mod_a = new KeyScheduleThread(7);
		KeyScheduleThread mod_b = new KeyScheduleThread(8);
		mod_a.start();
		mod_b.start();
		mod_a.join(); mod_b.join();
	}

	/**
	 * Stores in tables[7] the index of the first frame, counting from 1, whose class name plus
	 * method name hashes to the fixed value. decryptString reads the frame at that index of its
	 * own stack.
	 */
	private static final void captureStackKey() {
		try {
			StackTraceElement[] st = Thread.currentThread().getStackTrace();
			for (int i = 1; i < st.length; i++) {
				StringBuilder frame = new StringBuilder();
				try {
					try {
						frame = frame.append(st[i].getClassName())
								.append(st[i].getMethodName());
					} catch (Exception e) {
						tables[7] = 4;
					}
				} finally {
					if (frame.toString().hashCode() == 1639153973) {
						tables[7] = i;
						return;
					}
				}
			}
		} catch (Exception e) {
			tables[7] = 3;
		}
	}

	/**
	 * The keystream starts from the chosen caller frame's name hash XORed with the stack key, so
	 * the output depends on which class and method call this.
	 */
	static final String decryptString(final Object s) {
		if (tables == null) try { initTables(); } catch (InterruptedException e) { throw sneakyThrow(e); }
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		int h = (st[(int) tables[7]].getClassName() +
				st[(int) tables[7]].getMethodName()).hashCode();
		int[] sk = (int[]) tables[6];
		int sa = h ^ sk[0], sb = h ^ sk[1], sc = h ^ sk[2], sd = h ^ sk[3];
		int[] rk = (int[]) tables[5];
		int[] t0 = (int[]) tables[1], t1 = (int[]) tables[2];
		int[] t2 = (int[]) tables[3], t3 = (int[]) tables[4];
		byte[] sBox = (byte[]) tables[0];
		char[] m = ((String) s).toCharArray();
		try {
			for (int i = 0, sz = m.length; i < sz; i++) {
				// Every 8 chars, the 128-bit state is encrypted again and replaces itself, and
				// each char uses one 16-bit half.
				if (i % 8 == 0) {
					int[] b = {sa,sb,sc,sd}; int i0=0,i1=0,i2=0,i3=0;
					i0 = b[0] ^ rk[0]; i1 = b[1] ^ rk[1]; i2 = b[2] ^ rk[2]; i3 = b[3] ^ rk[3];
					int run = 4;
					// Each pass does two rounds. run goes 4, 12, 20, 28, giving 8 rounds; with the
					// round after the loop and the S-box round, that makes 10 rounds using all 44
					// key words.
					while(run < 10 * 3 + 6) {
						b[0] = t0[i0 & 0xFF] ^ t1[(i1>>8) & 0xFF]
								^ t2[(i2>>16) & 0xFF] ^ t3[i3>>>24] ^ rk[run  ];
						b[1] = t0[i1 & 0xFF] ^ t1[(i2>>8) & 0xFF]
								^ t2[(i3>>16) & 0xFF] ^ t3[i0>>>24] ^ rk[run+1];
						b[2] = t0[i2 & 0xFF] ^ t1[(i3>>8) & 0xFF]
								^ t2[(i0>>16) & 0xFF] ^ t3[i1>>>24] ^ rk[run+2];
						b[3] = t0[i3 & 0xFF] ^ t1[(i0>>8) & 0xFF]
								^ t2[(i1>>16) & 0xFF] ^ t3[i2>>>24] ^ rk[run+3];
						run += 4;
						i0 = t0[b[0] & 0xFF] ^ t1[(b[1]>>8) & 0xFF]
								^ t2[(b[2]>>16) & 0xFF] ^ t3[b[3]>>>24] ^ rk[run  ];
						i1 = t0[b[1] & 0xFF] ^ t1[(b[2]>>8) & 0xFF]
								^ t2[(b[3]>>16) & 0xFF] ^ t3[b[0]>>>24] ^ rk[run+1];
						i2 = t0[b[2] & 0xFF] ^ t1[(b[3]>>8) & 0xFF]
								^ t2[(b[0]>>16) & 0xFF] ^ t3[b[1]>>>24] ^ rk[run+2];
						i3 = t0[b[3] & 0xFF] ^ t1[(b[0]>>8) & 0xFF]
								^ t2[(b[1]>>16) & 0xFF] ^ t3[b[2]>>>24] ^ rk[run+3];
						run += 4;
					}
					b[0] = t0[i0 & 0xFF] ^ t1[(i1>>8) & 0xFF]
							^ t2[(i2>>16) & 0xFF] ^ t3[i3>>>24] ^ rk[run  ];
					b[1] = t0[i1 & 0xFF] ^ t1[(i2>>8) & 0xFF]
							^ t2[(i3>>16) & 0xFF] ^ t3[i0>>>24] ^ rk[run+1];
					b[2] = t0[i2 & 0xFF] ^ t1[(i3>>8) & 0xFF]
							^ t2[(i0>>16) & 0xFF] ^ t3[i1>>>24] ^ rk[run+2];
					b[3] = t0[i3 & 0xFF] ^ t1[(i0>>8) & 0xFF]
							^ t2[(i1>>16) & 0xFF] ^ t3[i2>>>24] ^ rk[run+3];
					run += 4;
					// The last round skips MixColumns, so it uses the plain S-box instead of the
					// T-tables.
					sa = ((sBox[b[0] & 0xFF] & 0xFF)
							^ ((sBox[(b[1]>>8) & 0xFF] & 0xFF) << 8)
							^ ((sBox[(b[2]>>16) & 0xFF] & 0xFF) << 16)
							^ (sBox[b[3]>>>24] << 24)) ^ rk[run+0];
					sb = ((sBox[b[1] & 0xFF] & 0xFF)
							^ ((sBox[(b[2]>>8) & 0xFF] & 0xFF) << 8)
							^ ((sBox[(b[3]>>16) & 0xFF] & 0xFF) << 16)
							^ (sBox[b[0]>>>24] << 24)) ^ rk[run+1];
					sc = ((sBox[b[2] & 0xFF] & 0xFF)
							^ ((sBox[(b[3]>>8) & 0xFF] & 0xFF) << 8)
							^ ((sBox[(b[0]>>16) & 0xFF] & 0xFF) << 16)
							^ (sBox[b[1]>>>24] << 24)) ^ rk[run+2];
					sd = ((sBox[b[3] & 0xFF] & 0xFF)
							^ ((sBox[(b[0]>>8) & 0xFF] & 0xFF) << 8)
							^ ((sBox[(b[1]>>16) & 0xFF] & 0xFF) << 16)
							^ (sBox[b[2]>>>24] << 24)) ^ rk[run+3];
				}
				try {
					switch (i % 8) {
						// Char i uses word i % 8 / 2 of the state: the high half for even i, the
						// low half for odd i.
						case 4: m[i] = (char) ((m[i] ^ (sc >> 16))); break;
						case 6: m[i] = (char) ((m[i] ^ (sd >> 16))); break;
						case 0: m[i] = (char) ((m[i] ^ (sa >> 16))); break;
						case 7: m[i] = (char) ((m[i] ^ sd       )); break;
						case 3: m[i] = (char) ((m[i] ^ sb       )); break;
						case 1: m[i] = (char) ((m[i] ^ sa       )); break;
						case 5: m[i] = (char) ((m[i] ^ sc       )); break;
						case 2: m[i] = (char) ((m[i] ^ (sb >> 16))); break;
					}
				} catch (final Exception e) { }
			}
		} catch (Exception er) { }
		return new String(m);
	}

	// rethrows any throwable, checked or not, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
