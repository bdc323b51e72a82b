// Stand-in for Play services Scope: an OAuth scope name.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    /**
     * No check here; Play services rejects empty URIs.
     */
    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && scopeUri.equals(((Scope) o).scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
