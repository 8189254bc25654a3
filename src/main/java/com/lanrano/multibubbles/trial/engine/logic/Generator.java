/*
 * Produces a repeatable pseudo-random sequence: each get steps a long seed as seed = 125 * seed
 * mod 2796203 and returns seed mod to, so equal seeds replay equal sequences. A non-positive seed
 * passed to the constructor is replaced by a random one between the two bounds.
 */
package com.lanrano.multibubbles.trial.engine.logic;

import java.util.Random;

public class Generator {
	
	private int len;
	private long seed;
	private int to;
	private static final int MIN_SEED_VALUE = 1359738;
	private static final int MAX_SEED_VALUE = 34359738;
	
	public Generator (long seed, int to) {
		
		if (seed > 0) this.seed = seed;
		else this.seed = generateSeed();
		
		this.to = to;
	}
	
	public int getLength() {
		return len;
	}
	
	public void setLength(int len) {
		this.len = len;
	}
	
	public int get () {
		
		if (len > 0) len--;
		return rand();
	}
	
	public long getSeed() {
		return seed;
	}
	
	public void setSeed(long seed) {
		this.seed = seed;
	}

	private int rand () {
		// Example: seed 1359738 becomes 169967250 mod 2796203 = 2195070, and with to = 8 the call
		// returns 6.
		seed = 125 * seed % 2796203;
		return (int) ((seed) % to);
	}
	
	private int generateSeed() {
		return MIN_SEED_VALUE + (int) (new Random().nextFloat() * (MAX_SEED_VALUE-MIN_SEED_VALUE));
	}
}
