package com.evrerel.ercs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host set-up: the real TabHost.TabSpec keeps its indicator and content. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
