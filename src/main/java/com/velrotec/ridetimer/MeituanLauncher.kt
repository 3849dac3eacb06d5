/*
 * Opens the ride page of an external app by trying three intents in order: a deep link that counts
 * only if a handler belongs to PKG, then the package's launch intent, then its store listing. A
 * toast is shown if none of them starts. Each step swallows its exceptions, so a failure falls
 * through to the next step.
 */
package com.velrotec.ridetimer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object MeituanLauncher {
    private const val PKG = "com.sankuai.meituan"

    // 共享单车 mmp 入口 scheme
    private const val BIKE_DEEPLINK = "imeituan://www.meituan.com/msc?appId=bike_mmp"

    fun open(c: Context) {
        // 1) 优先：共享单车入口
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity, such
            // as a broadcast receiver.
            val bike = Intent(Intent.ACTION_VIEW, Uri.parse(BIKE_DEEPLINK))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 确认处理者中有美团
            val infos = c.packageManager.queryIntentActivities(bike, 0)
            // Other apps may register the same scheme, so the link is used only when one of its
            // handlers is PKG.
            if (infos.any { r -> r.activityInfo.packageName == PKG }) {
                c.startActivity(bike)
                return
            }
        } catch (_: Exception) {}

        // 2) 次选：直接启动美团首页
        try {
            val launch = c.packageManager.getLaunchIntentForPackage(PKG)
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                c.startActivity(launch)
                return
            }
        } catch (_: Exception) {}

        // 3) 兜底：应用商店
        try {
            val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PKG"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (store.resolveActivity(c.packageManager) != null) {
                c.startActivity(store)
                return
            }
        } catch (_: Exception) {}

        Toast.makeText(c, "没找到美团，请手动打开", Toast.LENGTH_SHORT).show()
    }
}
