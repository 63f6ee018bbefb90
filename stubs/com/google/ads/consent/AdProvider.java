// Stand-in for the old ad Consent SDK's AdProvider (com.google.ads.consent, not served here).
package com.google.ads.consent;

public class AdProvider {
    private final String name;

    AdProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
