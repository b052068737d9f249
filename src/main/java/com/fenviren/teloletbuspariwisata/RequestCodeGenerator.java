package com.fenviren.teloletbuspariwisata;

public final class RequestCodeGenerator {

    // seeded from the clock so that codes differ from those of an earlier run,
    // whose pending intents the system may still hold
    private static int nextCode = (int) (System.currentTimeMillis() & 0x3fffffff);

    private RequestCodeGenerator() {
    }

    public static synchronized int next() {
        return nextCode++;
    }
}
