package net.peltetec.client.service.background

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Shortcuts into the maker-specific settings that stop apps in the background. Each [Action] opens
 * the first of its intents that the phone has; makers not listed here get the app's info page.
 */
object BrandBattery {
    enum class Action { AUTOSTART, BATTERY_SAVER, APP_INFO, GUIDE, LOCK_SCREEN, POPUP_BACKGROUND }

    // The brands sold under one maker's settings share that maker's shortcuts.
    private fun family(maker: String): String = when (maker.trim().lowercase()) {
        "xiaomi", "redmi", "poco" -> "xiaomi"
        "huawei", "honor" -> "huawei"
        "oppo", "realme", "oneplus" -> "oppo"
        else -> maker.trim().lowercase()
    }

    /** The maker's name as the user knows it; an unknown maker is shown as reported. */
    fun makerName(maker: String): String = when (family(maker)) {
        "xiaomi" -> "Xiaomi"
        "huawei" -> "Huawei"
        "oppo" -> if (maker.trim().lowercase() == "oneplus") "OnePlus" else "Oppo"
        "samsung" -> "Samsung"
        "vivo" -> "Vivo"
        else -> maker.trim().replaceFirstChar { it.uppercase() }.ifEmpty { "Android" }
    }

    /** The shortcuts offered for keeping the app running, in the order they are shown. */
    fun actions(maker: String): List<Action> = when (family(maker)) {
        "xiaomi", "huawei", "oppo", "vivo" -> listOf(Action.AUTOSTART, Action.BATTERY_SAVER, Action.APP_INFO, Action.GUIDE)
        "samsung" -> listOf(Action.BATTERY_SAVER, Action.APP_INFO, Action.GUIDE)
        else -> listOf(Action.APP_INFO)
    }

    /** The extra permissions Xiaomi phones need before a call can ring over the lock screen. */
    fun callActions(maker: String): List<Action> =
        if (family(maker) == "xiaomi") listOf(Action.LOCK_SCREEN, Action.POPUP_BACKGROUND) else emptyList()

    /** The intents for [a], most specific first; the app's info page ends every settings list. */
    fun intents(a: Action, packageName: String): List<Intent> {
        val appInfo = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
        return when (a) {
            Action.AUTOSTART -> listOf(
                component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                component("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
                component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                appInfo,
            )
            Action.BATTERY_SAVER -> listOf(
                component("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                    .putExtra("package_name", packageName).putExtra("package_label", "pelteTec"),
                component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                component("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
                component("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
                component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgPowerManagerActivity"),
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                appInfo,
            )
            Action.APP_INFO -> listOf(appInfo)
            Action.GUIDE -> listOf(Intent(Intent.ACTION_VIEW, Uri.parse("https://dontkillmyapp.com/")))
            // Both open MIUI's per-app permission editor, where these two switches live.
            Action.LOCK_SCREEN, Action.POPUP_BACKGROUND -> listOf(
                Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                    .putExtra("extra_pkgname", packageName),
                appInfo,
            )
        }
    }

    private fun component(pkg: String, cls: String): Intent = Intent().setComponent(ComponentName(pkg, cls))

    /** Starts the first intent the phone can open; false when none could be. */
    fun open(context: Context, intents: List<Intent>): Boolean {
        for (intent in intents) {
            try {
                context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: ActivityNotFoundException) {
                // Not on this phone; try the next one.
            } catch (_: SecurityException) {
                // Some makers keep their screens to themselves; try the next one.
            }
        }
        return false
    }
}
