/*
 * Stands in for React Native's HeadlessJsTaskService: a service that runs a JS task without UI.
 * onStartCommand asks getTaskConfig for the task and, if there is one, starts it on the app's
 * React host (ReactHost.startHeadlessTask).
 */
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import javax.annotation.Nullable;

public abstract class HeadlessJsTaskService extends Service {
  @Override
  public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig config = getTaskConfig(intent);
    if (config != null) {
      ReactHost host = ((ReactApplication) getApplication()).getReactHost();
      if (host == null) throw new IllegalStateException("the application has no React host");
      host.startHeadlessTask(config);
    }
    return START_NOT_STICKY;
  }

  @Nullable
  protected HeadlessJsTaskConfig getTaskConfig(@Nullable Intent intent) {
    return null;
  }

  @Override
  @Nullable
  public IBinder onBind(Intent intent) {
    return null;
  }
}
