package net.ontopia.utils.spfork;

/**
 * The project's map: callers use only the java.util Map API.
 */
public class HashMap<K, V> extends java.util.HashMap<K, V> {
    private static final long serialVersionUID = 1L;
}
