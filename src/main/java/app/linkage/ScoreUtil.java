package app.linkage;

/** A stack's score: the sum of the levels of its enchantments and effects. */
public final class ScoreUtil {

    private ScoreUtil() {
    }

    public static double score(ReflectiveWrapper stack) {
        double score = 0.0;
        for (Sample sample : new KeyIndex(stack.getItem()).getSamples(stack))
            score += sample.getScore();
        return score;
    }
}
