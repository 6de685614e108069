// Stands in for the host's notification group: the named parent of notification cases.
package jetbrains.youtrack.notifications.main

class NotificationGroup(val name: String)
