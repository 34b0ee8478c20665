/*
 * Stand-in for React Native's DefaultReactActivityDelegate (react-android can't be had here): the
 * delegate that would also switch the new architecture's Fabric renderer on; no renderer runs here.
 */
package com.facebook.react.defaults;

import android.app.Activity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(Activity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
