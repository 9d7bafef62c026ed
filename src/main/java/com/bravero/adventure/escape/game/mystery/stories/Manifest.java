/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package com.bravero.adventure.escape.game.mystery.stories;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravero.adventure.escape.game.mystery.stories.permission.C2D_MESSAGE";
    }
}
