/*
 * Holds one cd-key for a redemption request, on top of the common fields that BaseBean sets.
 */
package com.telrodor.pluginx.dom;

import android.content.Context;

/*
 * 使用兑换码
 */
public class CdKeyBean extends BaseBean {
    private final String cdKey;

    public CdKeyBean(Context context, String cdKey) {
        super(context);
        this.cdKey = cdKey;
    }

    public String getCdKey() {
        return cdKey;
    }
}
