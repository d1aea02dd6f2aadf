/*
 * Declares the persistence contract: an opaque data string per player UUID saved along with a
 * name, plus a ledger mapping key serials to LedgerEntry counts. flush is an empty default for
 * backends that write at once, and close ends the backend.
 */
package com.dralario.crates.data;

import java.util.Map;
import java.util.UUID;

/**
 * Persistence backend for player data and the physical key ledger.
 */
public interface Storage {

    // ── Players ───────────────────────────────────────────────

    String load(UUID uuid) throws Exception;

    void save(UUID uuid, String name, String data) throws Exception;

    // ── Key ledger ────────────────────────────────────────────

    Map<String, LedgerEntry> loadLedger() throws Exception;

    void saveLedger(String serial, LedgerEntry entry) throws Exception;

    void deleteLedger(String serial) throws Exception;

    default void flush() throws Exception {
    }

    void close();

    /** One physical-key serial and its accounting. */
    final class LedgerEntry {
        public final String crate;
        /**
         * issued and used can change in place, while crate and created stay fixed once built.
         */
        public long issued;
        public long used;
        public final long created;

        public LedgerEntry(String crate, long issued, long used, long created) {
            this.crate = crate;
            this.issued = issued;
            this.used = used;
            this.created = created;
        }

        /**
         * For example, 5 issued and 2 used gives 3; the result goes negative if used exceeds
         * issued.
         */
        public long remaining() {
            return issued - used;
        }

        /**
         * Lets a backend hold its own entries apart from objects the caller keeps changing.
         */
        public LedgerEntry copy() {
            return new LedgerEntry(crate, issued, used, created);
        }
    }
}
