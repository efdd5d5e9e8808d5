package pelbero.device;

/**
 * function computing a double value from an int and a double
 */
public interface ScoreFunction {

    /**
     * application-defined computation
     * @param index the int input
     * @param key the double input
     * @return the computed value
     */
    double compute(int index, double key);
}
