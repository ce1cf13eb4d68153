/*
 * Starts the app's services at launch. FlipboardManager comes first because its init sets the
 * instance that AppPreferences and DisplayInfo read.
 */
package flipboard.app

import ads.AdjustTracker
import ads.HappyUserTracker
import ads.HelpshiftSupport
import android.app.Application
import flipboard.service.FlipboardManager

class FlipboardApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FlipboardManager(this)
        AdjustTracker.initialize(this, "<adjust-app-token>")
        HelpshiftSupport.install(this)
        HappyUserTracker.recordAppLaunch()
    }
}
