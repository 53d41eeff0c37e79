package unnamed;

import java.util.Random;

/**
 * The game's one shared source of random numbers.
 */
public class Randomizer
{
    private static final Random random = new Random();

    /**
     * A value from 0 to bound - 1. A bound of 0 gives 0, so the wander step of a boxed-in enemy
     * leaves it where it is.
     */
    public static int nextInt(final int bound)
    {
        if (bound == 0)
        {
            return 0;
        }

        return random.nextInt(bound);
    }
}
