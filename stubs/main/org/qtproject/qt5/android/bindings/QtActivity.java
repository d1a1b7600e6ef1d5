// Stand-in for Qt's Java loader activity, which no registry serves. It holds only the two
// members that the project calls; loadApplication keeps the loader parameters and loads nothing.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity {

    // Tab-separated NAME=value pairs that the loader puts in the native environment
    public String ENVIRONMENT_VARIABLES = "";

    private Bundle m_loaderParams = null;

    public void loadApplication(Bundle loaderParams) {
        m_loaderParams = loaderParams;
    }
}
