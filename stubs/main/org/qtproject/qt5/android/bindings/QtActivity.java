// Stand-in for Qt's QtActivity, which on a device loads the native Qt application. Here it is a
// plain Activity: the native side is not rebuilt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
