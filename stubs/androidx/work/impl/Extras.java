// Stands in for WorkManager 1.0.0-alpha internals: the extras a start hands to the processor.
package androidx.work.impl;

public class Extras {

    public static class RuntimeExtras {
    }
}
