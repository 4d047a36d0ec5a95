package app.linkage;

import java.util.Random;

public class RandomUtil {

	public static int randomInRange(int min, int max) {
		int n = max - min;
		return n <= 0 ? min : random.nextInt(n + 1) + min;
	}

	private static final Random random = new Random();

	public static int randomFromSpec(RangedStat s) {
		return randomInRange(s.computeValue()[0].intValue(),
				s.computeValue()[1].intValue());
	}

}
