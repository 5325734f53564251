package cell411.utils;

import java.util.Iterator;

public class Counters {

    /**
     * Sum the length of several sequences.
     *
     * @param seq the sequences
     * @return the total length
     * @throws ArrayIndexOutOfBoundsException we overflowed an int
     */
    static int sumLengths(CharSequence... seq) {
        int result = 0;
        int last = 0;
        // A null sequence throws NullPointerException.
        for (CharSequence ch : seq) {
            result += ch.length();
            // Lengths are never negative, so the running total only drops if int addition wrapped;
            // e.g. Integer.MAX_VALUE + 1 becomes negative.
            if (result < last)
                throw new ArrayIndexOutOfBoundsException("Integer Overflow");
            last = result;
        }
        return result;
    }

    static int countNulls(Iterator<Object> in) {
        int res = 0;
        // Consumes the iterator.
        while (in.hasNext())
            if (in.next() == null)
                res++;
        return res;

    }

    static int countNulls(Object... objects) {
        int res = 0;
        for (int ii = 0; ii < objects.length; ii++)
            if (objects[ii] == null)
                res++;
        return res;
    }
}
