// Stand-in for the Mobile Ads SDK's internal network response type (not served): b() gives its headers.
package com.google.android.gms.internal.ads;

import java.util.List;
import java.util.Map;

public class zzaqi {
    public final Map<String, List<String>> headers;

    public zzaqi(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public Map<String, List<String>> b() {
        return headers;
    }
}
