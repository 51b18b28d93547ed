package app.calnevel.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import stubs.ReleaseServer

/** 按 App 自己的启动方式（MainActivity）走一遍：检查 → 下载 → 校验 → 安装，发布源是本机的替身 */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    companion object {
        /** 本机的发布替身；App 经 calnevel.updateApi 连它，不会连到 GitHub */
        val releases: File = Files.createTempDirectory("releases").toFile()
        val api = ReleaseServer(releases.toPath(), 0).apiUrl().also { System.setProperty("calnevel.updateApi", it) }
    }

    private var known = setOf<Thread>()

    @Before fun clear() {
        releases.listFiles()!!.forEach { it.deleteRecursively() }
        known = Thread.getAllStackTraces().keys
    }

    /** 替身里只留这一个发布 */
    private fun release(tag: String, vararg files: Pair<String, ByteArray>): File {
        clear()
        return File(releases, tag).apply { mkdirs(); files.forEach { (n, b) -> File(this, n).writeBytes(b) } }
    }

    /** APK 即 zip：随机内容压不小，size 就是它大致的体积 */
    private fun apk(size: Int) = ByteArrayOutputStream().also { bo ->
        ZipOutputStream(bo).use { it.putNextEntry(ZipEntry("classes.dex")); it.write(ByteArray(size).also(Random(1)::nextBytes)) }
    }.toByteArray()

    private fun fresh() = Thread.getAllStackTraces().keys.filter { it !in known && it.name.startsWith("Thread-") }

    /** 等 Updater 新起的线程跑完，再执行它们投到主线程的事 */
    private fun settle() {
        fresh().forEach { it.join(30000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
    private fun check(a: Activity) { a.findViewById<View>(R.id.updateBtn).performClick(); settle() }
    private fun panel() = ShadowDialog.getLatestDialog()
    private fun text(id: Int) = panel().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = panel().findViewById<View>(id).performClick()
    private fun tap(id: Int) { click(id); settle() }
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    private fun saved(a: Activity, name: String) = File(a.getExternalFilesDir(null), "Download/$name")

    @Test fun startShowsVersionAndButtonRunsCheck() {
        val a = start()                         // 没有发布：启动时的静默检查不出声
        assertEquals("v1.0.4", a.findViewById<TextView>(R.id.ver).text.toString())
        assertEquals("检查更新", a.findViewById<TextView>(R.id.updateBtn).text.toString())
        assertNull(toast())
        check(a)
        assertEquals("检查更新失败：所有更新源都连不上，请检查网络后重试", toast())
    }

    @Test fun checkShowsNewReleaseWithNotesAndRemembersSource() {
        release("v1.1.0", "notes.md" to "修复闪退".toByteArray(), "CalneVel-1.1.0.apk" to apk(70000))
        val a = start()                         // 静默检查遇到新版本同样弹窗
        assertEquals("发现新版本 v1.1.0", text(R.id.dTitle))
        assertEquals("修复闪退", text(R.id.dBody))
        assertEquals("稍后", text(R.id.dCancel))
        assertEquals("下载并安装", text(R.id.dOk))
        assertEquals(api, a.getSharedPreferences("calnevel", 0).getString("updateSource", null))
        tap(R.id.dCancel)
        assertFalse(panel().isShowing)
    }

    @Test fun checkSaysWhenThereIsNothingToInstall() {
        release("v1.0.4", "CalneVel-1.0.4.apk" to apk(70000))
        var a = start()
        assertEquals(0, ShadowToast.shownToastCount())
        check(a)
        assertEquals("已是最新版本 v1.0.4", toast())

        release("v1.3.0", "CalneVel-1.3.0.zip" to apk(70000))
        a = start()
        assertEquals(1, ShadowToast.shownToastCount())
        check(a)
        assertEquals("这个版本还没有安卓安装包", toast())
    }

    @Test fun downloadVerifiesAndInstallsThroughFileProvider() {
        release("v1.2.0", "A-tools.apk" to ByteArray(70000), "CalneVel-1.2.0.apk" to apk(70000))
        val a = start()
        assertEquals("包含若干修复与优化。", text(R.id.dBody))
        tap(R.id.dOk)                           // 取名字带版本号的那个安装包
        assertTrue(text(R.id.dProgressText).endsWith(" · 100%"))
        assertTrue(saved(a, "CalneVel-1.2.0.apk").exists())

        val setting = shadowOf(a).nextStartedActivity   // 还不许装未知应用：先去设置页
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:app.calnevel.android", setting.dataString)
        assertTrue(toast()!!.startsWith("允许「随响」安装应用后"))

        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        File(releases, "v1.2.0/CalneVel-1.2.0.apk").delete()  // 再下载就会失败：只能装留下的那个
        check(a)
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://app.calnevel.android.fileprovider/download/CalneVel-1.2.0.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun cancelStopsARunningDownloadAndASecondStartIsRefused() {
        val pipe = File(release("v1.4.0"), "CalneVel-1.4.0.apk")
        assertEquals(0, ProcessBuilder("mkfifo", pipe.path).start().waitFor())  // 替身读管道，写入前下载一直挂着
        val a = start()
        click(R.id.dOk)
        val progress = panel()
        assertEquals("正在下载 v1.4.0", text(R.id.dTitle))
        val download = fresh().single()
        known = known + download

        check(a)
        click(R.id.dOk)
        assertEquals("正在下载中…", toast())

        progress.findViewById<View>(R.id.dCancel).performClick()
        pipe.writeBytes(ByteArray(70000))
        download.join(30000)
        settle()
        assertEquals("已取消下载", toast())
        assertFalse(progress.isShowing)
        assertFalse(saved(a, "CalneVel-1.4.0.apk").exists())
    }

    @Test fun failedDownloadShowsTheReasonAndRetryDownloadsAgain() {
        val asset = File(release("v1.5.0", "CalneVel-1.5.0.apk" to apk(70000)), "CalneVel-1.5.0.apk")
        val a = start()
        asset.delete()
        tap(R.id.dOk)
        assertEquals("下载失败", text(R.id.dTitle))
        assertEquals("HTTP 404", text(R.id.dBody))

        asset.writeBytes(ByteArray(70000))
        tap(R.id.dOk)                           // 重试
        assertEquals("下载到的不是安装包（可能被网络拦截），请重试", text(R.id.dBody))
        assertFalse(saved(a, "CalneVel-1.5.0.apk").exists())

        asset.writeBytes(apk(1000))
        tap(R.id.dOk)
        assertEquals("安装包只有 1 KB，明显不完整，请重试", text(R.id.dBody))

        asset.writeBytes(apk(70000))
        tap(R.id.dOk)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
    }
}
