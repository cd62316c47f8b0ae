/*
 * Holds a kind code, a target, an enabled flag, a handler field and a listener list. A ClickTarget
 * owner starts enabled with the given kind; a ListenerSink host starts disabled with kind 2.
 */
package app.member.ui;

import backpress.BackInvokedCallbackImpl;
import fragment.ListenerSink;
import i.ClickTarget;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ObserverRegistry {
    public int kind;
    public Object target;
    public BackInvokedCallbackImpl handler;
    public boolean enabled;
    public final CopyOnWriteArrayList listeners;

    public ObserverRegistry(ClickTarget owner, int kind) {
        this(true);
        this.kind = kind;
        this.target = owner;
    }

    public ObserverRegistry(boolean enabled) {
        this.enabled = enabled;
        // A copy-on-write list lets listeners be iterated while others are added or removed.
        this.listeners = new CopyOnWriteArrayList();
    }

    public ObserverRegistry(ListenerSink host) {
        this(false);
        this.kind = 2;
        this.target = host;
    }
}
