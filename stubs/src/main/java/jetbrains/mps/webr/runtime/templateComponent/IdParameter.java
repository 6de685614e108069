// Stands in for the host's page id parameter type; the plug-in's page takes none.
package jetbrains.mps.webr.runtime.templateComponent;

public class IdParameter {
}
