package net.ontopia.utils.spfork;

import java.util.Collection;

/**
 * The project's set: callers use only the java.util Set API.
 */
public class HashSet<E> extends java.util.HashSet<E> {
    private static final long serialVersionUID = 1L;

    public HashSet() {
        super();
    }

    public HashSet(Collection<? extends E> c) {
        super(c);
    }
}
