package com.torritra.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost code run, for the start command and the tests alike: Robolectric's ShadowTabHost
 * looks for the tab strip in the activity's window (not in the dialog that holds the print-subscription form)
 * and calls the tab listener with a null tag for a tab that does not exist, where Android ignores the call;
 * either makes the form's account and mailing steps throw.
 */
@Implements(TabHost.class)
public class AndroidTabHost extends ShadowViewGroup {
}
