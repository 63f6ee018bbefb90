// Stand-in for the Mobile Ads SDK's internal future type (not served): set(value) under its obfuscated name m.
package com.google.android.gms.internal.ads;

public class c2 {
    public Object value;

    public boolean m(Object value) {
        this.value = value;
        return true;
    }
}
