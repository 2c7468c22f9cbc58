/*
 * Wraps the Custom Tab launch for the Activity Result API. A given intent is launched unchanged. A
 * null input starts LinkActivity again, which closes the tab. Any result becomes a
 * TabManagerState.
 */
package money.link.linkaccount

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract

/**
 * Launches the Custom Tabs intent as it is; null closes the tab by bringing LinkActivity back on top.
 */
class TabManagerStateContract : ActivityResultContract<Intent?, TabManagerState>() {

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses the running LinkActivity rather than stacking a
     * new one, and this drops the tab above it.
     */
    override fun createIntent(context: Context, input: Intent?): Intent =
        input ?: Intent(context, LinkActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    // The tab gives RESULT_CANCELED once it is gone.
    override fun parseResult(resultCode: Int, intent: Intent?): TabManagerState =
        if (resultCode == Activity.RESULT_CANCELED) TabManagerState.DESTROYED else TabManagerState.UNKNOWN
}
