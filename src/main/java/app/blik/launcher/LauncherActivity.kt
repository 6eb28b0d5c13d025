/*
 * One-screen installer for the package named by APP_PKG. On creation it asks UpdateChecker for the
 * latest release and shows one of three states by comparing the release code with the installed
 * version code; the single button then opens the app, downloads the APK into the cache, or
 * installs a file already downloaded. Downloading runs on the IO dispatcher and posts progress
 * through runOnUiThread, and it compares a SHA-256 when the release carries one. The file then
 * goes to a PackageInstaller session whose result returns through InstallReceiver's listener. The
 * release, apk, busy and waitingPermission fields carry state between these steps and across a
 * trip to the settings screen.
 */
package app.blik.launcher

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import app.update.UpdateChecker

import com.google.android.material.button.MaterialButton

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Однокнопочний інсталятор Блік: знаходить останній реліз, завантажує його і встановлює через
 * PackageInstaller.
 */
class LauncherActivity : AppCompatActivity() {

    lateinit var info: TextView
    lateinit var progress: ProgressBar
    private lateinit var action: MaterialButton

    /**
     * release stays null until loadRelease succeeds. apk is set once a download completes and its
     * hash matches when one is given. It is cleared after a successful install, so while set the
     * button installs again without downloading.
     */
    var release: Release? = null
    var apk: File? = null

    /** Іде завантаження або встановлення. */
    var busy = false

    /** Чекаємо, поки користувач дозволить встановлення з цього джерела. */
    private var waitingPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)

        info     = findViewById(R.id.info)
        progress = findViewById(R.id.progress)
        action   = findViewById(R.id.action)

        val root = findViewById<View>(R.id.contentRoot)
        // The base padding is captured once, outside the listener; reading v.paddingTop inside it
        // would add the bar insets again on every dispatch.
        val top = root.paddingTop
        val bottom = root.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, top + bars.top, v.paddingRight, bottom + bars.bottom)
            insets
        }
        val cleartext = findViewById<TextView>(R.id.cleartext)
        val hint = "Покажи фото.\nНе віддавай файл."
        // Другий рядок підказки виділяємо кольором
        cleartext.text = SpannableString(hint).apply {
            // The span starts one past the newline, so only the second line is coloured; without a
            // newline, indexOf gives -1 and the span would cover the whole string.
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this@LauncherActivity, R.color.accent)),
                hint.indexOf('\n') + 1,
                hint.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }

        // Один слухач на процес: результати встановлення з PackageInstaller
        InstallReceiver.listener = { ok, msg -> runOnUiThread { onInstallResult(ok, msg) } }

        action.setOnClickListener { onAction() }

        // Шукаємо останню версію одразу при створенні.
        loadRelease()
    }

    override fun onResume() {
        super.onResume()
        // Повернення з налаштувань: якщо дозвіл уже є — продовжуємо встановлення
        when {
            // The permission branch comes first so that returning from settings resumes
            // installing. Rendering is skipped while busy so it doesn't overwrite the download or
            // install text.
            waitingPermission && apk != null && canInstall() -> {
                waitingPermission = false
                install()
            }
            !busy && release != null -> render()
        }
    }

    override fun onDestroy() {
        // Закритий екран більше не слухає результатів встановлення.
        InstallReceiver.listener = null
        super.onDestroy()
    }

    /**
     * Reflects the per-app unknown-sources setting that install() sends the user to change.
     */
    private fun canInstall() = packageManager.canRequestPackageInstalls()

    /** Знайти останній реліз і оновити те, що відображається. */
    private fun loadRelease(): Job = lifecycleScope.launch {
        progress.visibility = View.VISIBLE
        info.text = "Шукаємо останню версію"

        // runCatching wraps withContext, so a network exception reaches onFailure, while a null
        // result is handled as a failure inside onSuccess.
        runCatching { withContext(Dispatchers.IO) { UpdateChecker(this@LauncherActivity).latest() } }
            .onSuccess {
                // Returning early leaves release null, so the next button press retries the
                // lookup.
                if (it == null) { fail("Карта немає каталогу релізу.\nПеревірте інтернет-зв'язок."); return@onSuccess }
                release = it
                render()
            }
            .onFailure { fail("Не вдалося зв'язатися з сервером.\n${it.message ?: ""}") }
    }

    /** Показує стан: Блік уже встановлено, доступне оновлення чи ще не встановлено. */
    fun render() {
        val r = release ?: return
        progress.visibility = View.GONE
        val installed = installedVersionCode()

        when {
            // Example: installed code 12 and release code 12 gives the open state, installed 11
            // gives update, and not installed gives download.
            installed != null && installed >= r.code -> {
                info.text = "Блiк ${r.name} уже встановлено"
                setButton("Відкрити Блiк", enabled = true)
            }
            installed != null -> {
                info.text = "Доступне оновлення · ${r.name} · ${mb(r.size)}"
                setButton("Оновити Блiк", enabled = true)
            }
            else -> {
                info.text = "Версія ${r.name} · ${mb(r.size)}"
                setButton("Завантажити застосунок Блiк", enabled = true)
            }
        }
    }

    private fun onAction() {
        val r = release
        // No release yet, because the lookup failed or is still running, so the button retries the
        // lookup.
        if (r == null) { loadRelease(); return }

        val installed = installedVersionCode()
        when {
            // Uses the same comparison as render, so the button's action matches its label.
            installed != null && installed >= r.code -> openApp()   // уже встановлено найновіше
            apk != null -> install()                                // уже завантажено — лишилось встановити
            else -> download(r)                                    // спершу завантажуємо
        }
    }

    /** Завантажує APK релізу, звіряє хеш і передає файл на встановлення. */
    private fun download(release: Release): Job = lifecycleScope.launch {
        // Guards against a second concurrent download even though the button is disabled below.
        if (busy) return@launch
        busy = true
        progress.progress = 0
        // A size of zero or less means unknown; fetch then reports 0% throughout, so an
        // indeterminate bar is shown instead.
        progress.isIndeterminate = release.size <= 0
        progress.visibility = View.VISIBLE
        setButton("Завантажуємо…", enabled = false)
        info.text = "Не вимикай інтернет-зв'язок"

        runCatching {
            withContext(Dispatchers.IO) {
                // The file goes to a fixed updates folder in the cache under the release's file
                // name; an existing file is overwritten by fetch.
                val target = File(cacheDir, "updates").apply { mkdirs() }
                    .resolve(release.fileName)

                fetch(release.downloadUrl, target, release.size)

                // Звіряємо хеш завантаженого файлу; невідповідний файл видаляємо.
                val expected = release.sha256
                // When the release has no sha256, the file is accepted without comparison.
                if (expected != null) {
                    val actual = target.sha256()
                    if (!actual.equals(expected, ignoreCase = true)) {
                        target.delete()
                        // error throws IllegalStateException, which reaches onFailure and is shown
                        // by fail.
                        error("Завантажений файл не є надійним. Станемо на совість.")
                    }
                }
                target
            }
        }.onSuccess {
            // Back on the main thread once withContext returns; the file is kept so a later press
            // can reinstall it.
            apk = it
            progress.isIndeterminate = false
            install()
        }.onFailure { fail(it.message ?: "Не вдалося установити") }
    }

    /** Завантажує url у dst і показує відсоток, якщо розмір відомий. */
    fun fetch(url: String, dst: File, expectedSize: Long) {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000; readTimeout = 60_000
        }
        try {
            conn.inputStream.use { input ->
                dst.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var read = 0L
                    var lastPercent = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        read += n
                        // Example: expectedSize 10,000,000 and read 2,500,000 gives 25; coerceIn
                        // caps at 100 when more bytes arrive than expected.
                        val percent = if (expectedSize > 0) {
                            (read * 100 / expectedSize).toInt().coerceIn(0, 100)
                        } else {
                            0
                        }
                        // Posts only when the percent changes, so at most 101 UI updates per
                        // download rather than one per 64 KB buffer.
                        if (percent != lastPercent) {
                            lastPercent = percent
                            runOnUiThread {
                                progress.progress = percent
                                action.text = "Завантаження… $percent%"
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even when reading or writing throws, and the exception still propagates to
            // download.
            conn.disconnect()
        }
    }

    /**
     * Встановлює завантажений APK через PackageInstaller; без дозволу спершу відкриває
     * налаштування «з цього джерела».
     */
    fun install() {
        val file = apk ?: return

        if (!canInstall()) {
            // Makes onResume call install again once the user grants the permission and comes
            // back.
            waitingPermission = true
            info.text = "Увімкніть «Дозволити з цього джерела» і поверніться сюди"
            setButton("Встановити", enabled = true)
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
            return
        }

        // -1 marks that no session exists yet, so the catch abandons only a session that was
        // created.
        var id = -1
        try {
            val installer = packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(APP_PKG)
            // На Android 12+ просимо обійтися без підтвердження, якщо система це дозволяє.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }

            id = installer.createSession(params)
            installer.openSession(id).use { session ->
                session.openWrite("blik.apk", 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to storage before the stream closes and the
                    // session is committed.
                    session.fsync(out)
                }
                // Результат сесії прийде в InstallReceiver.
                val intent = Intent(this, InstallReceiver::class.java).setAction(InstallReceiver.ACTION)
                // On API 31 and above, a mutable PendingIntent lets the system add the status
                // extras that InstallReceiver reads. Using the session id as the request code
                // keeps each session's PendingIntent distinct.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val pending = PendingIntent.getBroadcast(this, id, intent, flags)
                session.commit(pending.intentSender)
            }

            // busy stays true here until onInstallResult or fail clears it.
            progress.visibility = View.GONE
            info.text = "Підтвердіть встановлення у вікні Android"
            setButton("Встановлюємо…", enabled = false)
        } catch (e: Exception) {
            // Сесію, що не дійшла до commit, скасовуємо разом із записаними даними.
            if (id >= 0) runCatching { packageManager.packageInstaller.abandonSession(id) }
            fail("Помилка встановлення: ${e.message}")
        }
    }

    private fun onInstallResult(ok: Boolean, message: String?) {
        busy = false
        if (ok) {
            // The cached APK is deleted only on success; after a failure it stays, so the next
            // press installs it again without downloading.
            apk?.delete(); apk = null
            info.text = "Готово! Блiк встановлено"
            setButton("Відкрити Блiк", enabled = true)
            openApp()
        } else {
            // A blank or missing system message is shown as a cancellation.
            info.text = if (message.isNullOrBlank()) "Встановлення скасовано" else "Не встановлено: $message"
            setButton("Встановити ще раз", enabled = true)
        }
    }

    // ─────────────────────────────────────────────────────────────────── утиліти

    /** null, якщо Блік ще не встановлено. */
    private fun installedVersionCode(): Long? = try {
        val packageInfo = packageManager.getPackageInfo(APP_PKG, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    private fun openApp() {
        // Does nothing if the package has no launch intent.
        packageManager.getLaunchIntentForPackage(APP_PKG)?.let(::startActivity)
    }

    fun fail(message: String) {
        // Clearing busy allows a new download to start from the button.
        busy = false
        progress.visibility = View.GONE
        info.text = message
        setButton("Спробувати ще раз", enabled = true)
    }

    fun setButton(label: String, enabled: Boolean) {
        action.text = label
        action.isEnabled = enabled
        // A disabled button is dimmed to 0.6 alpha as well as made unclickable.
        action.alpha = if (enabled) 1f else 0.6f
    }

    /**
     * Example: 5,242,880 bytes gives 5.0, shown as 5,0 МБ; Locale.US fixes the dot that is then
     * swapped for a comma.
     */
    fun mb(bytes: Long) = "%.1f МБ".format(Locale.US, bytes / (1024.0 * 1024)).replace('.', ',')

    fun File.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        // Lowercase hex with two characters per byte, 64 in all; download compares it to the
        // expected hash ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val APP_PKG = "app.blik.android"
    }
}
