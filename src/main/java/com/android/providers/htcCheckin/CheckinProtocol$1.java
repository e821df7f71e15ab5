package com.android.providers.htcCheckin;

import android.provider.htcCheckin;

class CheckinProtocol$1 {
    // Maps Properties.Tag ordinals to switch case labels.
    static final int[] $SwitchMap$android$provider$htcCheckin$Properties$Tag = new int[htcCheckin.Properties.Tag.values().length];

    static {
        try {
            $SwitchMap$android$provider$htcCheckin$Properties$Tag[htcCheckin.Properties.Tag.DESIRED_BUILD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
    }
}
