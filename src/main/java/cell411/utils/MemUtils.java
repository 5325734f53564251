package cell411.utils;

public class MemUtils {
    public static final float BYTES_IN_MB = 1024 * 1024;

    /**
     * How much memory is free.
     *
     * @return number of free MB.
     */
    public static float megabytesFree() {
        final Runtime rt = Runtime.getRuntime();
        final float totalMemory = rt.totalMemory() / BYTES_IN_MB;  // current heap size in MB
        // totalMemory is the current heap size, not memory in use, so the free space inside it is
        // added to how far the heap can still grow.
        return megabytesAvailable() - totalMemory + rt.freeMemory() / BYTES_IN_MB;

    }

    /**
     * How much memory the heap may grow to.
     *
     * @return maximum heap size in MB.
     */
    public static float megabytesAvailable() {
        final Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() / BYTES_IN_MB;

    }
}
