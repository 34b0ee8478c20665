/*
 * Stand-in for React Native's ReactActivityDelegate (react-android can't be had here): it would
 * start the React root view for the main component; here it only keeps the component's name and
 * leaves every event to the activity, as a JavaScript side with no handlers would.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {}

  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  public void onDestroy() {}

  /** True when the JavaScript side took the back press; it has no handler here. */
  public boolean onBackPressed() {
    return false;
  }
}
