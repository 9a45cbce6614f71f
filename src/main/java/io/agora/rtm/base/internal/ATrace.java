package io.agora.rtm.base.internal;

import java.lang.reflect.Method;

public class ATrace {

    /**
     * Compile-time false constants, so code guarded by them is left out by javac.
     */
    public static final boolean ENABLE_TRACE = false;
    public static final boolean VERBOSE_LOG = false;

    @SuppressWarnings("unused")
    private static final String TAG = ATrace.class.getSimpleName();

    /**
     * The {@code Trace.TRACE_TAG_APP} constant.
     */
    private static final long TRACE_TAG_APP = 1L << 12;

    /**
     * Marks the beginning of a code section. Currently a no-op.
     *
     * @param sectionName The name of the code section.
     * @see #endSection()
     */
    public static void beginSection(String sectionName) {
    }

    /**
     * Marks the end of a code section. Currently a no-op.
     *
     * @see #beginSection(String)
     */
    public static void endSection() {
    }

    private static Method traceCounterMethod = null;
    /**
     * Not read by the no-op methods below.
     */
    private static boolean traceCounterMethodFailed = false;

    /**
     * Reports a counter value. Currently a no-op.
     */
    public static void traceCounter(String counterName, int counterValue) {
    }
}
