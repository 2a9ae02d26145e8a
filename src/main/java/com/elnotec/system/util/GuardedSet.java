package com.elnotec.system.util;

import java.util.HashSet;

/**
 * A set whose owner marks while it iterates, so that additions made meanwhile go elsewhere.
 */
public final class GuardedSet extends HashSet {

    public boolean iterating = false;
}
