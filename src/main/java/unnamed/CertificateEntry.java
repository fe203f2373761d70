/*
 * Describes one certificate, key or secret slot by its type, a path and an alias, plus an inline
 * flag and optional Uri, error and name fields. Entries sort by the position of the type in
 * CertificateType and then by alias. Both equals and hashCode look only at type and alias, so two
 * entries that differ only in path, uri or the other fields still match.
 */
package unnamed;

import android.net.Uri;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class CertificateEntry implements Serializable, Comparable {

    public CertificateType type;

    public String path;

    public String alias;

    public boolean inline;

    public Uri uri;
    /** Shown on the entry's row; null when there is nothing wrong. */
    public String error;
    public String name;

    /**
     * The three-argument form leaves inline false.
     */
    public CertificateEntry(CertificateType type, String path, String alias) {
        this(type, path, alias, false);
    }

    public CertificateEntry(CertificateType type, String path, String alias, boolean inline) {
        this.type = type;
        this.path = path;
        this.alias = alias;
        this.inline = inline;
    }

    /**
     * Example: a CA entry sorts before a KEY entry because CA comes earlier in CertificateType,
     * and two CERT entries are ordered by their alias text. alias must be non-null here and in
     * hashCode, while equals accepts a null alias through Intrinsics.areEqual.
     */
    public final int compareWith(CertificateEntry entry) {
        if (type.ordinal() > entry.type.ordinal())
            return 1;
        if (type.ordinal() < entry.type.ordinal())
            return -1;
        return alias.compareTo(entry.alias);
    }

    @Override
    public final int compareTo(Object o) {
        return compareWith((CertificateEntry) o);
    }

    @Override
    public final boolean equals(Object obj) {
        // Two entries with the same type and alias are equal even when path, uri, inline or name
        // differ, which matches compareWith returning 0.
        return obj instanceof CertificateEntry && type == ((CertificateEntry) obj).type && Intrinsics.areEqual(alias, ((CertificateEntry) obj).alias);
    }

    @Override
    public final int hashCode() {
        return 31 * type.hashCode() + alias.hashCode();
    }

    public enum CertificateType {

        CA, CERT, KEY, PKCS12, SECRET, TLS_AUTH, TLS_CRYPT, EXTRA_CERTS, PRIVATE_KEY_PASS, AUTH_USER_PASS, HTTP_PROXY_PASSWORD, SOCKS_PROXY_PASSWORD

    }

}
