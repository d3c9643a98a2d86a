package com.mivovo;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript, used to render the app.
   */
  @Override
  protected String getMainComponentName() {
    return "mivovo";
  }
}
