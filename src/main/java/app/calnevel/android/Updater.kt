/*
 * Checks a release endpoint for a newer version, asks the user, downloads the package with a
 * progress dialog, verifies it and hands it to the system installer. check() races the API
 * candidates on a background thread, picks an .apk asset and posts ask() to the UI thread. ask()
 * leads to download(), which streams through the first reachable download source and ends in
 * install() or failed(); failed() can call download() again. The shared state is the volatile
 * fields: the winning source prefix, the downloading guard, and the last finished package and its
 * version, which let a later check install without downloading again.
 */
package app.calnevel.android

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * 应用内更新：查 GitHub Release → 比对版本 → 弹窗显示更新说明 →
 * 独立进度弹窗下载（可取消、失败可重试）→ 校验文件完整性 → 调起系统安装。
 *
 * 下载线路：API 与安装包默认经 gh-proxy 镜像（原地址原样拼在镜像前缀后），官方直连兜底；
 * 多个候选并发竞速取最快可用，胜出的源写入 SharedPreferences 下次优先，下载也优先走它。
 */
object Updater {

    /**
     * Mirror racing only applies when this URL points at api.github.com; any other URL is used as
     * the only source for both the API and the download.
     */
    private val API = BuildConfig.UPDATE_API

    /** 镜像前缀列表（逗号分隔），只保留 http 开头的 */
    private val MIRRORS = BuildConfig.UPDATE_MIRRORS.split(",")
        .map { it.trim() }.filter { it.startsWith("http") }

    private const val KEY_SRC = "updateSource"
    /**
     * Set from the race winner by stripping the API URL off its end, so the official URL yields ""
     * and a mirror URL yields its prefix.
     */
    @Volatile private var sourcePrefix: String = ""   // "" = 直连官方；非空 = 当前最优镜像前缀
    /**
     * Lives only in memory, so reinstalling without a new download works only within the same
     * process.
     */
    @Volatile private var pendingApk: File? = null
    @Volatile private var pendingVersion: String? = null
    /**
     * Guards against a second concurrent download; every terminal path in the download thread
     * resets it.
     */
    @Volatile private var downloading = false

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("calnevel", Context.MODE_PRIVATE)

    /** API 候选队列：镜像站们 + 官方兜底；记忆中的最优源优先 */
    private fun apiCandidates(ctx: Context): List<String> {
        if (!API.contains("api.github.com")) return listOf(API)
        // A mirror is used by appending the full official URL to its prefix. With mirrors A and B
        // the list is [A+API, B+API, API].
        val list = MIRRORS.map { it + API } + API          // 镜像优先，官方直连做兜底
        val memo = prefs(ctx).getString(KEY_SRC, null)
        // The stored value is a full URL. The sort is stable, so the remembered entry moves to the
        // front and the others keep their order; an unknown value changes nothing.
        return list.sortedBy { if (it == memo) 0 else 1 }
    }

    /** 竞速取最快可用的 release JSON；顺手把胜出的源记成下次的首选 */
    private fun fetchLatest(ctx: Context): JSONObject {
        val cands = apiCandidates(ctx)
        // At most three requests run at once; any further candidates wait in the queue until a
        // thread frees up.
        val exec = Executors.newFixedThreadPool(minOf(cands.size, 3))
        try {
            val tasks = cands.map { u ->
                Callable<Pair<String, JSONObject>> {
                    val j = JSONObject(httpGet(u, 4000, 9000))
                    val tag = j.optString("tag_name")
                    if (tag.isBlank()) throw java.io.IOException("没有版本号")
                    u to j
                }
            }
            // invokeAny returns the first task that completes without throwing. A missing tag
            // counts as a failure, so a mirror returning an error page cannot win. If every task
            // fails or 16 seconds pass, it throws and the catch below reports that.
            val (winUrl, winJson) = exec.invokeAny(tasks, 16, TimeUnit.SECONDS)
            sourcePrefix = winUrl.removeSuffix(API)
            // Stores the full winning URL, matching what apiCandidates compares against.
            prefs(ctx).edit().putString(KEY_SRC, winUrl).apply() // 竞速结果跨重启沿用
            Log.i("CalneVel", "update source: " + winUrl)
            return winJson
        } catch (e: Exception) {
            throw java.io.IOException("所有更新源都连不上，请检查网络后重试")
        } finally {
            // Interrupts the losing requests still in flight so they do not outlive the call.
            exec.shutdownNow()
        }
    }

    /** 下载候选：记忆源 → 其余镜像 → 官方直链兜底（顺序即"随时换源"的线路表） */
    private fun downloadCandidates(realUrl: String): List<String> {
        if (!API.contains("api.github.com")) return listOf(realUrl)
        val all = mutableListOf<String>()
        // Example: mirrors [A, B] with B remembered gives [B+url, A+url, url]. If the official
        // source won, the prefix is empty and the mirrors keep their configured order.
        if (sourcePrefix.isNotEmpty()) all += sourcePrefix + realUrl
        MIRRORS.forEach { if (it != sourcePrefix) all += it + realUrl }
        all += realUrl
        // Removes a duplicate if the same prefix appears twice in the mirror list.
        return all.distinct()
    }

    /** 逐候选试连，返回第一个响应 200/206 的连接（不读 body，只拿流由调用方消费） */
    private fun connectAny(cands: List<String>): java.net.HttpURLConnection {
        var lastErr: Exception? = null
        for (u in cands) {
            try {
                val c = (URL(u).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 8000; readTimeout = 30000; instanceFollowRedirects = true
                    setRequestProperty("Accept", "application/octet-stream")
                    setRequestProperty("User-Agent", "CalneVel-Android/${BuildConfig.VERSION_NAME}")
                }
                // Reading the response code opens the connection, so an unreachable host throws
                // here and the loop moves on to the next candidate.
                val code = c.responseCode
                if (code == 200 || code == 206) return c
                // Any other status releases this connection before trying the next one. Only the
                // last error is kept for the final throw.
                c.disconnect(); lastErr = java.io.IOException("HTTP $code")
            } catch (e: Exception) { lastErr = e }
        }
        throw lastErr ?: java.io.IOException("没有可用的下载源")
    }

    /**
     * Returns immediately and does the network work on its own thread. All feedback goes through
     * toast() or runOnUiThread. With manual false, failures and "already up to date" are silent.
     */
    fun check(activity: Activity, manual: Boolean) {
        Thread {
            try {
                val obj = fetchLatest(activity)
                val tag = obj.optString("tag_name")
                // Strips whitespace and one leading v or V so "v1.4.0" compares as "1.4.0".
                val latest = tag.trim().removePrefix("v").removePrefix("V")
                if (!isNewer(latest, BuildConfig.VERSION_NAME)) {
                    if (manual) toast(activity, "已是最新版本 v${BuildConfig.VERSION_NAME}")
                    return@Thread
                }
                val pa = pendingApk
                // Installs the package downloaded earlier in this process when it is for the same
                // version and the file still exists. This is the path the message after opening
                // the install permission settings relies on.
                if (pa != null && pendingVersion == latest && pa.exists()) {
                    activity.runOnUiThread { install(activity, pa) }
                    return@Thread
                }
                val notes = obj.optString("body", "")
                val assets = obj.optJSONArray("assets")
                var url: String? = null; var fname: String? = null
                var i = 0
                while (assets != null && i < assets.length()) {
                    val a = assets.getJSONObject(i); val an = a.optString("name")
                    if (an.endsWith(".apk")) {
                        // The first .apk is kept as a fallback, and any .apk whose name contains
                        // the version replaces it. With assets [x.apk, CalneVel-1.3.0.apk] and
                        // latest "1.3.0", the second is chosen.
                        if (url == null || an.contains(latest)) { url = a.optString("browser_download_url"); fname = an }
                        if (an.contains(latest)) break
                    }
                    i++
                }
                val u = url
                if (u == null) { if (manual) toast(activity, "这个版本还没有安卓安装包"); return@Thread }
                // Falls back to a name built from the version; the chosen asset name is also the
                // file name on disk.
                val apkName = fname ?: "CalneVel-Android-$latest.apk"
                activity.runOnUiThread { ask(activity, latest, notes, u, apkName) }
            } catch (e: Exception) {
                if (manual) toast(activity, "检查更新失败：" + friendly(e))
            }
        }.start()
    }

    /** 首次弹窗：新版本号 + 更新说明 → 确认才下 */
    private fun ask(activity: Activity, version: String, notes: String, url: String, name: String) {
        val p = Panel(activity)
        p.title.text = "发现新版本 v$version"
        // Long notes are cut to 1200 characters, and blank notes get a generic line.
        p.setNotes(notes.take(1200).ifBlank { "包含若干修复与优化。" })
        p.cancel.text = "稍后"
        p.ok.text = "下载并安装"
        p.cancel.setOnClickListener { p.dismiss() }
        // Dismisses first so the progress dialog from download() is the only one showing.
        p.ok.setOnClickListener { p.dismiss(); download(activity, url, name, version) }
        p.show()
    }

    /**
     * 独立进度弹窗下载：依次试连候选源，第一个连通的即用；弹窗显示进度、可取消；
     * 下完做格式+大小校验，过则调起安装。
     */
    private fun download(activity: Activity, url: String, name: String, version: String) {
        // Checked and set on the UI thread, because ask() and failed() call this from click
        // listeners.
        if (downloading) { toast(activity, "正在下载中…"); return }
        downloading = true

        val p = Panel(activity)
        p.title.text = "正在下载 v$version"
        p.scroll.visibility = View.GONE           // 进度态只留标题 + 进度 + 取消
        p.progress(0, "连接中…")
        p.cancel.text = "取消"; p.ok.visibility = View.GONE
        // Only the cancel button ends the download; closing the dialog any other way would leave
        // the thread running with no UI.
        p.dialog.setCancelable(false)             // 返回键和点外部都不关闭
        p.dialog.setCanceledOnTouchOutside(false)
        // Shared with the download thread, which polls it between reads.
        val cancelled = AtomicBoolean(false)
        p.cancel.setOnClickListener {
            cancelled.set(true)
            p.cancel.isEnabled = false; p.cancel.text = "正在取消…"; p.cancel.alpha = .5f
        }
        p.show()

        Thread {
            var conn: java.net.HttpURLConnection? = null
            var outFile: File? = null
            try {
                // App-specific external storage, so no storage permission is needed. An existing
                // file with the same name is overwritten.
                val dir = File(activity.getExternalFilesDir(null), "Download").apply { mkdirs() }
                val f = File(dir, name); outFile = f
                conn = connectAny(downloadCandidates(url))
                // -1 when the server sends no length; progress then switches to bytes only and
                // verifyApk skips the length check.
                val total = conn.contentLengthLong
                var done = 0L; var lastPct = -1
                conn.inputStream.use { input ->
                    f.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        while (true) {
                            // Cancellation takes effect between reads. A read already blocked
                            // waits until data arrives or the 30-second read timeout expires.
                            if (cancelled.get()) throw Cancelled()
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); done += n
                            // Example: 5 MB done of 20 MB gives 25. The UI update is posted only
                            // when the percentage changes, so at most about 101 posts. With an
                            // unknown length, every chunk posts.
                            val pct = if (total > 0) (done * 100 / total).toInt() else -1
                            if (pct != lastPct || pct < 0) {
                                activity.runOnUiThread {
                                    if (pct >= 0) p.progress(pct, "${mb(done)} / ${mb(total)} · $pct%")
                                    else p.progressText.text = "已下载 ${mb(done)}"
                                }
                                lastPct = pct
                            }
                        }
                    }
                }
                // Covers a cancel tapped during the final read, after the loop has already ended.
                if (cancelled.get()) throw Cancelled()

                // 校验文件完整性：不是安装包或大小对不上时删掉，不交给系统安装
                verifyApk(f, done, total)

                downloading = false
                // Remembered so a later check() for the same version installs this file directly.
                pendingApk = f; pendingVersion = version
                activity.runOnUiThread { p.dismiss(); install(activity, f) }
            } catch (e: Cancelled) {
                downloading = false
                try { outFile?.delete() } catch (_: Exception) {}
                activity.runOnUiThread { p.dismiss(); toast(activity, "已取消下载") }
            } catch (e: Exception) {
                downloading = false
                try { outFile?.delete() } catch (_: Exception) {}     // 别留下半截文件
                val why = friendly(e)
                activity.runOnUiThread { p.dismiss(); failed(activity, url, name, version, why) }
            } finally {
                // Runs on every path, after the streams have already been closed by use.
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }.start()
    }

    /** APK 文件校验：大小对得上 + PK 魔数 + 体积不离谱。失败直接抛错（调用方会清掉坏文件） */
    private fun verifyApk(f: File, done: Long, total: Long) {
        // 有 Content-Length 且对不上 = 传输截断
        if (total > 0 && done != total)
            // Example: 12.0 MB received of 15.0 MB announced fails here before the file is even
            // opened.
            throw IOException("下载不完整（${mb(done)} / ${mb(total)}），请重试")
        // APK 本质是 zip，头 2 字节必为 PK；防 HTML/错误页被当安装包
        val head = ByteArray(2)
        f.inputStream().use { if (it.read(head) < 2) throw IOException("安装包为空，请重试") }
        // Makes sure the file starts with the zip header an APK must have; anything else, such as
        // an HTML page, is rejected here.
        if (head[0] != 0x50.toByte() || head[1] != 0x4B.toByte())
            throw IOException("下载到的不是安装包（可能被网络拦截），请重试")
        // 兜底：体积离谱地小（< 64KB）不可能是真包
        if (f.length() < 65536)
            // Any file under 64 KB is rejected, even if it has the right header and matches the
            // announced length.
            throw IOException("安装包只有 ${f.length() / 1024} KB，明显不完整，请重试")
    }

    /**
     * A private marker type used only to tell a user cancel apart from real errors.
     */
    private class Cancelled : Exception()

    /** 调起系统安装；首次需授权"安装未知应用"——开完设置回来再触发即可直接装 */
    private fun install(activity: Activity, apk: File) {
        /**
         * Without the permission this opens the per-app settings screen and stops. The file is
         * kept in pendingApk, so the next check installs it without downloading again.
         */
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.packageName)))
            toast(activity, "允许「随响」安装应用后，回来点「检查更新」即可安装，不用重新下载")
            return
        }
        /**
         * The authority must match a FileProvider declared for this package, or this call throws.
         */
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", apk)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(i)
    }

    /** GET 文本，超时可由调用方指定 */
    private fun httpGet(url: String, connect: Int = 15000, read: Int = 15000): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = connect; conn.readTimeout = read
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "application/vnd.github+json")
        conn.setRequestProperty("User-Agent", "CalneVel-Android/${BuildConfig.VERSION_NAME}")
        // A 4xx or 5xx response makes the input stream throw, so that candidate fails in the race
        // instead of returning an error body.
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    /** 语义化版本比较：逐段取数字比大小；比如 1.0.10 > 1.0.9 */
    private fun isNewer(a: String, b: String): Boolean {
        // Each part keeps only its leading digits, and a part with none becomes 0. So "1.2-beta"
        // parses as [1, 2].
        fun p(s: String) = s.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val x = p(a); val y = p(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val xi = x.getOrElse(i) { 0 }; val yi = y.getOrElse(i) { 0 }
            // Missing parts count as 0, so "2.1" against "2.1.0" never differs and ends in false
            // below.
            if (xi != yi) return xi > yi
        }
        return false
    }

    /**
     * Example: 1572864 bytes gives "1.5 MB".
     */
    private fun mb(bytes: Long) = "%.1f MB".format(bytes / 1024.0 / 1024.0)

    /** 把异常转成能看懂的原因 */
    private fun friendly(e: Exception): String = when (e) {
        is java.net.SocketTimeoutException -> "网络连接超时，已自动换源；仍失败请检查网络后重试"
        is java.net.UnknownHostException -> "解析不到域名，请检查网络"
        is javax.net.ssl.SSLException -> "安全连接失败，请检查网络是否被劫持"
        else -> e.message?.takeIf { it.isNotBlank() } ?: "未知原因"
    }

    /** 下载失败：显示原因 + 一键重试（重下整包） */
    private fun failed(activity: Activity, url: String, name: String, version: String, why: String) {
        val p = Panel(activity)
        p.title.text = "下载失败"
        p.title.setTextColor(Color.parseColor("#FF8C9F"))
        p.sub.visibility = View.VISIBLE
        // Matches download(), which deletes the partial file on failure, so a retry always starts
        // from zero.
        p.sub.text = "v$version · 可以重试，已下载的部分不会保留"
        p.setNotes(why)
        p.cancel.text = "关闭"; p.ok.text = "重试"
        p.cancel.setOnClickListener { p.dismiss() }
        p.ok.setOnClickListener { p.dismiss(); download(activity, url, name, version) }
        p.show()
    }

    /**
     * For an Activity the toast is posted to the UI thread, so background threads can call this.
     * For any other Context the toast is shown from the current thread.
     */
    private fun toast(ctx: Context, msg: String) {
        (ctx as? Activity)?.runOnUiThread { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
            ?: Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }

    /* =============================================================
     * 通用内置面板 —— 用 dialog_update 布局和 CalneVelDialog 样式的自定义弹窗。
     * ============================================================= */
    private class Panel(private val activity: Activity) {
        /**
         * Inflated without a parent and installed as the dialog content in init, so every Panel is
         * a fresh dialog.
         */
        val root: View = LayoutInflater.from(activity).inflate(R.layout.dialog_update, null)
        val dialog = Dialog(activity, R.style.CalneVelDialog)

        val title: TextView = root.findViewById(R.id.dTitle)
        val sub: TextView = root.findViewById(R.id.dSub)
        val scroll: View = root.findViewById(R.id.dScroll)
        val body: TextView = root.findViewById(R.id.dBody)
        val progressBox: View = root.findViewById(R.id.dProgressBox)
        val bar: ProgressBar = root.findViewById(R.id.dBar)
        val progressText: TextView = root.findViewById(R.id.dProgressText)
        val cancel: TextView = root.findViewById(R.id.dCancel)
        val ok: TextView = root.findViewById(R.id.dOk)

        private val density = activity.resources.displayMetrics.density
        private fun dp(v: Int) = (v * density).toInt()

        init {
            dialog.setContentView(root)
            dialog.window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Example: 1080 px wide at density 3 gives min(950, 1200) = 950 px.
                val w = (activity.resources.displayMetrics.widthPixels * 0.88f).toInt().coerceAtMost(dp(400))
                setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT)
                decorView.setPadding(0, 0, 0, 0)
            }
        }

        fun setNotes(text: String) {
            body.text = text
            scroll.visibility = View.VISIBLE
            // min(content, 上限)：短了自然包住，长了封顶在 240dp 起上滑
            root.post {
                val cap = dp(240)
                if (scroll.height > cap) scroll.layoutParams = scroll.layoutParams.apply { height = cap }
            }
        }

        fun show() {
            // The background threads post dialogs later, and by then the activity may be
            // finishing; showing a dialog on it then would throw.
            if (!activity.isFinishing && !activity.isDestroyed) dialog.show()
        }
        fun dismiss() {
            // Makes repeated or late dismiss calls harmless.
            if (dialog.isShowing) dialog.dismiss()
        }

        /** 下载态：显示进度区，进度条 + 进度文字 */
        fun progress(pct: Int, label: String) {
            progressBox.visibility = View.VISIBLE
            // Clamped so an out-of-range value cannot reach the progress bar.
            bar.progress = pct.coerceIn(0, 100)
            progressText.text = label
        }
    }
}
