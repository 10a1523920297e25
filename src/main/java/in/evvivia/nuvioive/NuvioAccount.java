/*
 * Value object holding an account's origin, token, user id, timezone and role in final fields. Two
 * accounts are equal only when all five strings match, compared with Intrinsics.areEqual, so two
 * nulls count as equal.
 */
package in.evvivia.nuvioive;

import kotlin.jvm.internal.Intrinsics;

public final class NuvioAccount {
    public final String origin;
    public final String role;
    public final String timezone;
    public final String token;
    public final String userId;

    public NuvioAccount(String origin, String token, String userId, String timezone, String role) {
        this.origin = origin;
        this.token = token;
        this.userId = userId;
        this.timezone = timezone;
        this.role = role;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NuvioAccount)) {
            return false;
        }
        NuvioAccount nuvioAccount = (NuvioAccount) other;
        if (!Intrinsics.areEqual(this.origin, nuvioAccount.origin)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.token, nuvioAccount.token)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.userId, nuvioAccount.userId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.timezone, nuvioAccount.timezone)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.role, nuvioAccount.role)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order with multiplier 31: (((origin*31 + token)*31 + userId)*31 +
        // timezone)*31 + role. Unlike equals, this needs all five fields non-null, or it throws
        // NullPointerException.
        return this.role.hashCode() + ((this.timezone.hashCode() + ((this.userId.hashCode() + ((this.token.hashCode() + (this.origin.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "NuvioAccount(origin=" + this.origin + ", token=" + this.token + ", userId=" + this.userId + ", timezone=" + this.timezone + ", role=" + this.role + ')';
    }
}
