// Stands in for the host's template renderer: FreeMarker templates from the class path.
package jetbrains.youtrack.notifications.gaprest

import freemarker.template.Configuration
import java.io.StringWriter

object TemplateRenderer {
    private val configuration = Configuration(Configuration.VERSION_2_3_33).apply {
        setClassForTemplateLoading(TemplateRenderer::class.java, "/")
    }

    fun render(rootMap: Map<*, *>, templateName: String): String =
            StringWriter().also { configuration.getTemplate(templateName).process(rootMap, it) }.toString()
}

val templateRenderer = TemplateRenderer
