/*
 * Maps an integer protocol id, as read from an XML attribute, to a protocol and its icon drawable.
 */
package com.ralrevio.support.view;

import com.ralrevio.boltcompanion.R;

public enum Protocol {
    ANT_PLUS(0, R.drawable.ic_protocol_ant),
    BLE(1, R.drawable.ic_protocol_btle_blue);


    private int id;
    private int iconRes;

    Protocol(int id, int iconRes) {
        this.id = id;
        this.iconRes = iconRes;
    }

    /**
     * Linear search by id; an unknown id falls back to BLE, so the result is never null.
     */
    static Protocol fromId(int id) {
        Protocol result = BLE;
        for (Protocol p : Protocol.values()) {
            if (p.id == id) {
                result = p;
                break;
            }
        }
        return result;
    }

    int getIconRes() {
        return this.iconRes;
    }
}
