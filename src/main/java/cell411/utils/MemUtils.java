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
        final float totalMemory = rt.totalMemory() / BYTES_IN_MB;  // Mb used in heap
        // totalMemory is the current heap size, not memory in use, so this is how far the heap can
        // still grow, not free space inside it.
        return megabytesAvailable() - totalMemory;

    }

    /**
     * How much memory the heap may grow to.
     *
     * @return maximum heap size in MB.
     */
    public static float megabytesAvailable() {
        final Runtime rt = Runtime.getRuntime();
        final long maxMemory = rt.maxMemory(); // Mb available;
        return maxMemory / BYTES_IN_MB;

    }
}
