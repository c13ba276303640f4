// Stand-in for the uni-app SDK, which no registry serves: the base of a module that JS calls.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    /** Set by the host to the page that the module serves. */
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
