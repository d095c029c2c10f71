package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics event builder: c sets the category, b the action, d the label, and
 * a builds the hit.
 */
public class e {
    private final Map<String, String> hit = new HashMap<String, String>();

    public e() {
        hit.put("type", "event");
    }

    public e c(String category) {
        hit.put("category", category);
        return this;
    }

    public e b(String action) {
        hit.put("action", action);
        return this;
    }

    public e d(String label) {
        hit.put("label", label);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
