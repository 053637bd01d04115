/*
 * Lists the four main tabs, each pairing a display label with an icon and tag string.
 */
package net.peltetec.client.ui

enum class MainTab(val label: String, val icon: RCIcon, val tag: String) {
    Chats("Chats", RCIcon.Chats, "tab.chats"),
    Calls("Calls", RCIcon.Phone, "tab.calls"),
    Contacts("Contacts", RCIcon.Contacts, "tab.contacts"),
    Settings("Settings", RCIcon.Settings, "tab.settings"),
}
