package com.melnevex.tech.logistics;

import java.util.List;

/**
 * A controller whose pipes reach endpoints and which moves things between
 * them by routes: the item and fluid controllers. Its menu shows the
 * endpoints and routes through this view.
 */
public interface PipeController {
    /** Every endpoint the pipes reach, in the order they were found. */
    List<ItemControllerBlockEntity.Endpoint> endpoints();

    /** An endpoint's name, or empty when it has none. */
    String label(String endpointId);

    /** The routes as the menu draws them. */
    List<ItemControllerMenu.ShownRoute> shownRoutes();
}
