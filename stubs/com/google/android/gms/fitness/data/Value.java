// Stand-in for Google Fit (play-services-fitness): an integer field value.
package com.google.android.gms.fitness.data;

public final class Value {
    private int value;

    Value() {}

    public int asInt() {
        return value;
    }

    public void setInt(int value) {
        this.value = value;
    }
}
