/*
 * Stands in for React Native's ReactActivityDelegate: connects a ReactActivity to the app's React
 * host. onCreate starts the main component on the host; the lifecycle calls tell the host which
 * activity is in front.
 */
package com.facebook.react;

import android.os.Bundle;
import javax.annotation.Nullable;

public class ReactActivityDelegate {
  private final ReactActivity activity;
  private final @Nullable String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactHost getReactHost() {
    ReactHost host = ((ReactApplication) activity.getApplication()).getReactHost();
    if (host == null) throw new IllegalStateException("the application has no React host");
    return host;
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    if (mainComponentName != null) getReactHost().start(mainComponentName);
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }
}
