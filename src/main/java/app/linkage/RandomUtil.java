/*
 * Picks uniformly random ints within inclusive bounds, given directly or taken from a ranged stat.
 */
package app.linkage;

import java.util.Random;

public class RandomUtil {

	public static int randomInRange(int min, int max) {
		int span = max - min;
		// nextInt(span + 1) makes max inclusive, so min 2 and max 5 give 2 to 5; max at or below
		// min returns min.
		return span <= 0 ? min : random.nextInt(span + 1) + min;
	}

	private static final Random random = new Random();

	public static int randomFromSpec(RangedStat stat) {
		return randomInRange(stat.computeValue()[0].intValue(),
				stat.computeValue()[1].intValue());
	}

}
