// Stands in for the host's hook that can keep a hosted instance loaded.
package jetbrains.youtrack.api.hosted

interface HostedAutoUnloadRestrictor {
    fun canAutoUnload(): Boolean
}
