/*
 * Turns the result broadcast of a PackageInstaller session into a call on the shared listener. A
 * pending-user-action status opens the system confirmation screen, success reports true, and any
 * other status reports false with the system's message.
 */
package app.blik.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Приймає результат сесії PackageInstaller і передає його слухачеві.
 */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status defaults to failure, so such a broadcast lands in the else branch.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Система просить підтвердити встановлення на екрані.
                val confirm: Intent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // A receiver context is not an activity, so NEW_TASK is required to start one; a
                // missing confirmation intent is ignored.
                if (confirm != null) ctx.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> listener?.invoke(true, null)
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                listener?.invoke(false, msg)
            }
        }
    }

    companion object {
        /**
         * Results that arrive while this is null are dropped by the safe calls below.
         */
        var listener: ((Boolean, String?) -> Unit)? = null
        const val ACTION = "app.blik.launcher.INSTALL_STATUS"
    }
}
