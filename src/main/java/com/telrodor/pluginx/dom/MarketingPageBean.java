/*
 * Carries an optional item id: null for the login-time marketing report, the item id for a
 * per-item result query.
 */
package com.telrodor.pluginx.dom;

import android.content.Context;

public class MarketingPageBean extends BaseBean {
    private final String itemId;

    public MarketingPageBean(Context context) {
        super(context);
        itemId = null;
    }

    public MarketingPageBean(Context context, String itemId) {
        super(context);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
