/*
 * Drives LauncherActivity under Robolectric against a local ReleaseServer and checks what the
 * screen and button show at each stage: finding a release, no server or no catalogue, downloading
 * and checking the APK, asking for the install permission, and the results of an install session.
 * Tests that need a release call serve() first, and stop() shuts that server after each test.
 * Background results reach the screen only when the main looper runs, so waitFor keeps idling it.
 * answer() plays the system's part by firing the install PendingIntent and idling again.
 */
package app.blik.launcher

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.blik.launcher.LauncherActivity.Companion.APP_PKG

import com.google.android.material.button.MaterialButton

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubs.ReleaseServer

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @get:Rule val tmp = TemporaryFolder()

    /**
     * Nullable because some tests start no server, or start one only partway through; stop() then
     * has nothing to stop.
     */
    private var server: ReleaseServer? = null

    @After fun stop() { server?.stop() }

    /** Сервер релізів роздає Блiк 2.4 (код 24), APK на 1,4 МБ. */
    private fun serve(): File {
        // The bytes run 0, 1, 2 and so on, wrapping at 256, so rewriting the file later with a
        // different array changes its hash; the tests expect 1 500 000 bytes to show as 1,4 МБ.
        val apk = tmp.newFile("blik.apk").apply { writeBytes(ByteArray(1_500_000) { it.toByte() }) }
        // The server starts listening in its constructor, so the activity launched next can reach
        // it at once.
        server = ReleaseServer(apk, "2.4", 24)
        return apk
    }

    private fun launch() = Robolectric.buildActivity(LauncherActivity::class.java).setup()

    private val LauncherActivity.button get() = findViewById<MaterialButton>(R.id.action)

    /** Крутить головний потік, поки на екрані не з'явиться text. */
    private fun LauncherActivity.waitFor(text: String) {
        // Gives up after ten seconds, so a screen stuck on other text fails with both texts in the
        // message instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        // Matches by prefix, so callers can wait for the start of a longer message, such as
        // «Версія» before the size.
        while (!info.text.startsWith(text)) {
            check(System.currentTimeMillis() < end) { "чекали «$text», на екрані «${info.text}»" }
            // Work posted from background threads runs only when the main looper is idled; the
            // short sleep lets those threads move on between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Встановлює Блік з версією code і головною активністю, як це зробила б система. */
    private fun installBlik(code: Long) {
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The tests use code 23 to get the update offer and code 24 to get «уже встановлено» for a
        // release whose code is 24.
        pm.installPackage(PackageInfo().apply { packageName = APP_PKG; longVersionCode = code })
        val main = ComponentName(APP_PKG, "$APP_PKG.MainActivity")
        pm.addActivityIfNotPresent(main)
        // Without a MAIN/LAUNCHER activity, a launch intent for the package would not resolve, and
        // the tests check the package of the started activity.
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * In these tests, false leads to the settings screen and true leads to an install session.
     */
    private fun grantInstall(granted: Boolean) =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(granted)

    /** Відповідь системи на сесію встановлення: той самий PendingIntent, що й у install(). */
    private fun LauncherActivity.answer(status: Int, extras: Intent.() -> Unit = {}) {
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so the newest session id and
        // this intent must match the ones install() registered; otherwise the lookup gives null
        // and the test fails here.
        val id = packageManager.packageInstaller.allSessions.maxOf { it.sessionId }
        val intent = Intent(this, InstallReceiver::class.java).setAction(InstallReceiver.ACTION)
        PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(this, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        // The broadcast is delivered on the main looper, so it is idled before the caller checks
        // the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun hintSecondLineIsAccent() {
        val activity = launch().get()
        val text = activity.findViewById<TextView>(R.id.cleartext).text as Spanned
        // single() also fails if the hint has no accent span or more than one.
        val span = text.getSpans(0, text.length, ForegroundColorSpan::class.java).single()
        assertEquals(ContextCompat.getColor(activity, R.color.accent), span.foregroundColor)
        assertEquals("Не віддавай файл.", text.substring(text.getSpanStart(span), text.getSpanEnd(span)))
    }

    @Test
    fun findsReleaseAndUpdate() {
        serve()
        val controller = launch()
        val activity = controller.get()
        activity.waitFor("Версія 2.4 · 1,4 МБ")
        assertEquals("Завантажити застосунок Блiк", activity.button.text)

        installBlik(23)
        // The screen is checked right after resume with no waiting, so the change to the update
        // offer must appear by the time resume returns.
        controller.pause().resume()
        assertEquals("Доступне оновлення · 2.4 · 1,4 МБ", activity.info.text)
        assertEquals("Оновити Блiк", activity.button.text)
    }

    @Test
    fun serverDownNoCatalogueThenRelease() {
        // No server is running yet, so the first check cannot connect.
        val activity = launch().get()
        activity.waitFor("Не вдалося зв'язатися з сервером.\n")
        assertEquals("Спробувати ще раз", activity.button.text)

        // The file does not exist yet, so the new server answers 404 for the catalogue.
        val apk = File(tmp.root, "blik.apk")
        server = ReleaseServer(apk, "2.4", 24)
        activity.button.performClick()
        activity.waitFor("Карта немає каталогу релізу.")
        assertEquals("Спробувати ще раз", activity.button.text)

        // Once the file exists, the same server serves a catalogue on the next retry without a
        // restart.
        apk.writeBytes(ByteArray(1_500_000))
        activity.button.performClick()
        activity.waitFor("Версія 2.4")
    }

    @Test
    fun downloadsAndInstallsAfterPermission() {
        val apk = serve()
        grantInstall(false)
        val controller = launch()
        val activity = controller.get()
        activity.waitFor("Версія")
        activity.button.performClick()
        activity.waitFor("Увімкніть «Дозволити з цього джерела»")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:app.blik.launcher", settings.dataString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))  // відсотки, що ще в черзі
        // The download completes even without the permission, and the copy in cacheDir/updates
        // matches the served file byte for byte.
        assertEquals(100, activity.progress.progress)
        assertTrue(apk.readBytes().contentEquals(File(activity.cacheDir, "updates/${apk.name}").readBytes()))

        grantInstall(true)
        // After the permission is granted, resuming alone moves on to an install session for
        // APP_PKG.
        controller.pause().resume()
        assertEquals("Підтвердіть встановлення у вікні Android", activity.info.text)
        assertEquals(APP_PKG, activity.packageManager.packageInstaller.allSessions.single().appPackageName)
    }

    @Test
    fun mismatchedApkIsDeleted() {
        val apk = serve()
        val activity = launch().get()
        activity.waitFor("Версія")
        apk.writeBytes(ByteArray(1_500_000))  // файл змінився після того, як застосунок прочитав хеш
        activity.button.performClick()
        // The hash read earlier no longer matches the downloaded bytes, so the file is rejected
        // and removed from the cache.
        activity.waitFor("Завантажений файл не є надійним")
        assertEquals("Спробувати ще раз", activity.button.text)
        assertFalse(File(activity.cacheDir, "updates/${apk.name}").exists())
    }

    @Test
    fun installResults() {
        val apk = serve()
        grantInstall(true)
        val activity = launch().get()
        activity.waitFor("Версія")
        activity.button.performClick()
        // Robolectric одразу відповідає на commit без EXTRA_STATUS: це відмова без повідомлення.
        activity.waitFor("Встановлення скасовано")

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // This status carries the system's confirm intent in EXTRA_INTENT, and the test expects it
        // to be started with FLAG_ACTIVITY_NEW_TASK.
        activity.answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        activity.answer(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK") }
        // The system's failure message follows «Не встановлено: », and the button offers a retry.
        assertEquals("Не встановлено: INSTALL_FAILED_INVALID_APK", activity.info.text)
        assertEquals("Встановити ще раз", activity.button.text)

        activity.button.performClick()
        activity.waitFor("Встановлення скасовано")
        // The retry gets the same answer without status; version 24 is installed before success is
        // reported so that the app can be opened afterwards.
        installBlik(24)
        activity.answer(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Готово! Блiк встановлено", activity.info.text)
        // Success removes the cached APK and launches the installed app.
        assertFalse(File(activity.cacheDir, "updates/${apk.name}").exists())
        assertEquals(APP_PKG, shadowOf(activity).nextStartedActivity.component?.packageName)
    }

    @Test
    fun opensInstalledBlik() {
        serve()
        installBlik(24)
        val activity = launch().get()
        activity.waitFor("Блiк 2.4 уже встановлено")
        assertEquals("Відкрити Блiк", activity.button.text)
        activity.button.performClick()
        // Because the installed code equals the release code, the button opens the app instead of
        // offering a download.
        assertEquals(APP_PKG, shadowOf(activity).nextStartedActivity.component?.packageName)
    }
}
