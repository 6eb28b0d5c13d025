package app.blik.launcher

/**
 * Останній реліз Блік з каталогу релізу.
 *
 * @param fileName ім'я файлу APK
 * @param downloadUrl звідки завантажувати APK
 * @param sha256 хеш APK, якщо каталог його дає
 */
data class Release(
    val name: String,
    val code: Long,
    val size: Long,
    val fileName: String,
    val downloadUrl: String,
    val sha256: String?,
)
