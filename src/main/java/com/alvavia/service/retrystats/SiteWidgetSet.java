/*
 * A site event that pairs a site id with a set of widgets.
 */
package com.alvavia.service.retrystats;

import com.alvavia.ui.dashboard.widget.model.Widget;
import com.alvavia.service.system.event.SiteEvent;
import java.util.Set;

public record SiteWidgetSet(String siteId, Set<Widget> widgets) implements SiteEvent {

    /**
     * Set.of builds an immutable one-widget set and throws on a null widget.
     */
    public static SiteWidgetSet of(String siteId, Widget widget) {
        return new SiteWidgetSet(siteId, Set.of(widget));
    }
}
