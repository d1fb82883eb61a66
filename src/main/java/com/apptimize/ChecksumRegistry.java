/*
 * Keeps a TicketStore of ticket-to-bitmap entries and pending ticket sets, and exposes an Adler-32
 * checksum of that state. A PersistedValueRegistry handles loading and saving through a
 * ChecksumStateProvider. A Fetcher built from reflected handler methods sends each change along
 * with the new checksum. accept and sync change the store under the object lock and forward only
 * the changes the store reports. saveSoon and commit first check that they run on the config's
 * dispatcher thread.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;
import java.util.zip.Adler32;

public class ChecksumRegistry implements BitmapSource {
    /**
     * Shared state that every synchronized method reads or changes; checksum hashes it, so a
     * change is forwarded only after the store is updated.
     */
    TicketStore state = new TicketStore();
    private Fetcher fetcher;
    private PersistedValueRegistry registry;
    private ConfigSource config;

    static final String TAG;

    private static final String[] strings;

    // Decodes the string table.
    static {
        // Five slots are filled in order: the default branch fills slot 0, and cases 0 through 3
        // fill slots 1 through 4, with case 3 ending the loop.
        String[] decoded = new String[5];
        int index = 0;
        String encoded = "";
        int step = -1;
        outer:
        while (true) {
            int current = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            boolean ready = length != 1;
            while (true) {
                if (!ready) {
                    int at = pos;
                    while (true) {
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 50;
                                break;
                            case 1:
                                key = 3;
                                break;
                            case 2:
                                key = 20;
                                break;
                            case 3:
                                key = 70;
                                break;
                            default:
                                key = 124;
                                break;
                        }
                        chars[at] = (char) (chars[at] ^ key);
                        pos++;
                        if (length != 0) {
                            break;
                        }
                        at = length;
                    }
                    ready = true;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (current) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue outer;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue outer;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue outer;
                        case 3:
                            decoded[index] = value;
                            break outer;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue outer;
                    }
                }
                ready = false;
            }
        }
        strings = decoded;
        TAG = ChecksumRegistry.class.getSimpleName();
    }

    public ChecksumRegistry(final EventSender aSender, final ConfigSource aConfig) {
        config = aConfig;
        registry = new PersistedValueRegistry(this, aSender, aConfig);
        // The registry is built and given its state provider before load() runs at the end of the
        // constructor, so loading has somewhere to put the data.
        registry.register(PersistedValueRegistry.objectProvider, new ChecksumStateProvider(this));

        try {
            // Registers two handlers by name, looked up by parameter types (Set, long) and (long,
            // long, long), the same shapes as pushSet and the three-argument accept. They are
            // bound to the config's dispatcher.
            fetcher = new HandlerFactory(this).add(strings[2], ChecksumRegistry.class.getDeclaredMethod("", Set.class, long.class)).add(strings[1], ChecksumRegistry.class.getDeclaredMethod("", long.class, long.class, long.class)).build(aConfig.getDispatcher());
        } catch (NoSuchMethodException e) {
            // A failed method lookup is only logged, and construction goes on to load().
            Logger.error(TAG, strings[0], e);
        }

        load();
    }

    @Override
    public synchronized long checksum() {
        // Entries are hashed before pending sets, so the same state in the same order always gives
        // the same value; reordering these two calls changes every checksum.
        Adler32 digest = new Adler32();
        HashUtil.update(digest, HashUtil.toBytes(state.getEntries()));
        HashUtil.update(digest, HashUtil.toBytes(state.getPending()));
        return digest.getValue();
    }

    @Override
    public void saveSoon() {
        // Throws or checks unless called on the dispatcher thread, before any save is queued.
        config.getDispatcher().checkThread();
        registry.saveSoon();
    }

    @Override
    public void commit() {
        config.getDispatcher().checkThread();
        // Sends the current checksum through the fetcher, for example so another side can compare
        // it with its own.
        fetcher.sync(checksum());
    }

    @Override
    public synchronized void load() {
        registry.load();
    }

    protected synchronized void sync(final Scope aScope) {
        // A null scope passes null tickets straight through to the store's update.
        final Set<Long> tickets = aScope == null ? null : aScope.getTickets();
        pushSet(tickets, config.getClock().now());
    }

    private synchronized void pushSet(Set<Long> aSource, long aToken) {
        // Only a change reported by the store is sent on, with the checksum taken after the
        // update, so a repeated identical set sends nothing.
        if (state.update(aSource, aToken)) {
            fetcher.invoke(strings[4], checksum(), aSource, Long.valueOf(aToken));
        }
    }

    protected synchronized boolean accept(long aAudienceId, long aTicket) {
        // Uses the clock's current time as the token; the two ids are passed through in the same
        // order.
        return accept(aAudienceId, aTicket, config.getClock().now());
    }

    private synchronized boolean accept(long ticket, long bitmapId, long token) {
        // The store reports whether the entry is new, and only then is it forwarded, with the
        // updated checksum and all three values boxed.
        boolean hasNew = state.add(ticket, bitmapId, token);
        if (hasNew) {
            fetcher.invoke(strings[3], checksum(), Long.valueOf(ticket), Long.valueOf(bitmapId), Long.valueOf(token));
        }
        return hasNew;
    }

    protected synchronized boolean contains(long aIndex) {
        return state.contains(aIndex);
    }

    protected synchronized Map<Long, Long> snapshot() {
        return state.getEntries();
    }
}
