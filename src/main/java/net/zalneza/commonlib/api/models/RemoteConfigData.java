/*
 * Gson target for the remote-settings response: a list of entries, each holding a string key k and
 * value v, matched to the JSON field names settings, k and v. The no-argument constructor starts
 * settings as an empty list, and setSettings rejects null.
 */
package net.zalneza.commonlib.api.models;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteConfigData {

    private List<Entry> settings;

    public RemoteConfigData() {
        this.settings = new ArrayList<Entry>();
    }

    public final List<Entry> getSettings() {
        return this.settings;
    }

    public final void setSettings(final List<Entry> list) {
        Intrinsics.checkParameterIsNotNull(list, "<set-?>");
        this.settings = list;
    }

    public static final class Entry {

        private String k;
        private String v;

        public final String getK() {
            return this.k;
        }

        public final void setK(final String k) {
            this.k = k;
        }

        public final String getV() {
            return this.v;
        }

        public final void setV(final String v) {
            this.v = v;
        }
    }
}
