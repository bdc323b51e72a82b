/*
 * Value type that names a segment by provider type plus the provider's own id, and converts it to
 * and from a "provider-id" string key and to and from Intent extras. parse and toKey share the '-'
 * separator, and putInto and fromIntent share the two extra names, so each pair must change
 * together. equals and hashCode both use provider and id, so instances work as map keys.
 */
package segments;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

/**
 * Identifies a segment by its provider and the provider's segment id. Can be parsed from a key and passed in an Intent.
 */
public class SegmentId {
    
    private static final @NonNull PrefixLogger LOG = new PrefixLogger("StdSegmentId");
    
    /**
     * Needs exactly two '-'-separated tokens. An id that itself contains '-' gives three tokens
     * and returns null. A key ending in '-' gives one token, because String.split drops trailing
     * empty strings. An unknown provider name is logged and also gives null.
     */
    public static @Nullable SegmentId parse(final @NonNull String key) {
        final String[] tokens = key.split("-");
        if (tokens.length == 2) {
            final String providerTypeKey = tokens[0];
            final String providerSegmentId = tokens[1];
            SegmentProviderType providerType = SegmentProviderType.fromName(providerTypeKey);
            if (providerType == null) {
                LOG.error("fromFitId invalid providerTypeKey", providerTypeKey);
                return null;
            }
            return new SegmentId(providerType, providerSegmentId);
        }
        return null;
    }
    
    /**
     * Reads the extras written by putInto and returns null when either one is absent, as for an
     * Intent not filled by putInto.
     */
    public static @Nullable SegmentId fromIntent(final @NonNull Intent intent) {
        final SegmentProviderType provider = (SegmentProviderType)intent.getSerializableExtra("StdSegmentId.providerType");
        final String id = intent.getStringExtra("StdSegmentId.providerId");
        
        if (provider != null && id != null) {
            return new SegmentId(provider, id);
        } else {
            return null;
        }
    }
    
    private final @NonNull SegmentProviderType provider;
    
    private final @NonNull String id;
    
    public SegmentId(@NonNull SegmentProviderType provider, @NonNull String id) {
        this.provider = provider;
        this.id = id;
    }
    
    /**
     * parse reads this key back only when neither the provider name nor the id contains '-'.
     */
    public @NonNull String toKey() {
        return provider.getName() + "-" + id;
    }
    
    public @NonNull String getId() {
        return id;
    }
    
    public @NonNull SegmentProviderType getProvider() {
        return provider;
    }
    
    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (SegmentId.class != obj.getClass())
            return false;
        SegmentId other = (SegmentId)obj;
        // Compares provider values by reference, which matches hashCode's use of
        // provider.hashCode.
        if (provider != other.provider)
            return false;
        if (!id.equals(other.id))
            return false;
        return true;
    }
    
    public void putInto(@NonNull Intent intent) {
        intent.putExtra("StdSegmentId.providerType", provider);
        intent.putExtra("StdSegmentId.providerId", id);
    }
    
    @Override
    public int hashCode() {
        return provider.hashCode() * 31 + id.hashCode();
    }
    
    @Override
    public String toString() {
        return "StdSegmentId [ " + toKey() + " ]";
    }
}
