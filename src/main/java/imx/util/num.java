package imx.util;

/**
 * Number helpers.
 */
public class num {

    private num() {
    }

    /**
     * Compares two money amounts to the cent.
     *
     * @return 0 if they differ by less than half a cent, else the sign of a - b.
     */
    public static int amountCompare(double a, double b) {
        double diff = a - b;
        if (Math.abs(diff) < 0.005) {
            return 0;
        }
        return diff > 0 ? 1 : -1;
    }
}
