package com.lanredor.caster;

import de.pelrivo.webapp.library.R;

/**
 * The menu resources of the cast screens.
 */
public class Menus {
    public static final int expandedControls = R.menu.expanded_controls;
}
