package com.renbevo;

/** The class that AgentIT reloads; it compiles new versions of it into java/working/config. */
public class Sample {
    public String value() {
        // Tests compile replacement bodies; this original runs until a reload.
        return "original";
    }
}
