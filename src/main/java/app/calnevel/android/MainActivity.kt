package app.calnevel.android

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

/** 启动页：显示版本号，手动检查更新；启动时静默查一次 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.ver).text = "v" + BuildConfig.VERSION_NAME
        findViewById<TextView>(R.id.updateBtn).setOnClickListener { Updater.check(this, true) }
        Updater.check(this, false)
    }
}
