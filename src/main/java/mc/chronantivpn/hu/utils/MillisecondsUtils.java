package mc.chronantivpn.hu.utils;

public class MillisecondsUtils {

    // Milliseconds elapsed since the given start time (System.currentTimeMillis())
    public static long getMilliseconds(final long start) {
        return System.currentTimeMillis() - start;
    }
}
