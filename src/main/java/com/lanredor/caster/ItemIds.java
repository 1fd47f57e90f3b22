package com.lanredor.caster;

import de.pelrivo.webapp.library.R;

/**
 * The menu item ids of the cast screens.
 */
public class ItemIds {
    public static final int mediaRouteItem = R.id.media_route_menu_item;
}
