// Stands in for the host's exception mappers: an exception becomes a response naming its error.
package jetbrains.youtrack.gaprest.mappers

import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper

interface YouTrackGapExceptionMapper

abstract class SilentExceptionMapper<E : Throwable>(private val error: String) : ExceptionMapper<E> {
    override fun toResponse(exception: E): Response = Response.status(Response.Status.BAD_REQUEST)
            .entity(mapOf("error" to error, "error_description" to exception.message)).build()
}
