/*
 * Result value that HostActivityCallbacks passes to a dialog's onResult when the host Activity is
 * recreated for a configuration change. pageLoaded carries the dialog's shown flag, and equality
 * and hashing use that flag alone.
 */
package co.gartelor.internal;

public final class NeedsRecreate implements AppEventMarker {
    public final boolean pageLoaded;

    public NeedsRecreate(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder("NeedsRecreate(pageLoaded=");
        return builder.append(this.pageLoaded).append(")").toString();
    }

    public int hashCode() {
        return Boolean.hashCode(this.pageLoaded);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NeedsRecreate)) return false;
        NeedsRecreate other = (NeedsRecreate) obj;
        if (this.pageLoaded != other.pageLoaded) return false;
        return true;
    }
}
