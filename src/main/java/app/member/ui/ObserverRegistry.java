package app.member.ui;

import T.F_2;
import d.k_2;
import i.h_2;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ObserverRegistry {
    public int kind;
    public Object target;
    public k_2 handler;
    public boolean enabled;
    /**
     * A copy-on-write list lets listeners be iterated while others are added or removed, without
     * ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList listeners;

    public ObserverRegistry(h_2 owner, int kind) {
        this(true);
        this.kind = kind;
        this.target = owner;
    }

    public ObserverRegistry(boolean enabled) {
        this.enabled = enabled;
        this.listeners = new CopyOnWriteArrayList();
    }

    /**
     * Host registries start disabled with kind 2, while owner registries start enabled.
     */
    public ObserverRegistry(F_2 host) {
        this(false);
        this.kind = 2;
        this.target = host;
    }
}
