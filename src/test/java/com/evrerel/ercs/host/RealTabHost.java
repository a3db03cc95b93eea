package com.evrerel.ercs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host set-up: the real TabHost runs (Robolectric's own shadow replaces addTab and never starts the tabs' Intents). */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
