/*
 * REST resource for mailbox entities under the admin mailbox path, serving MailboxImpl records as
 * Mailbox views through the generic entity-sequence base class. Reads require ADMIN_READ_APP and
 * updates require ADMIN_UPDATE_APP. Deletion is queued as a background job with its own
 * transaction rather than run in the request. testConnection resolves the protocol, SSL key and
 * password from the request and aborts the request's transactional session. It then hands plain
 * values to MailboxImpl.checkConnection, whose callback resumes the suspended HTTP response.
 */
package jetbrains.youtrack.mailbox.rest

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics

import javax.mail.MessagingException
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.container.AsyncResponse
import javax.ws.rs.container.Suspended
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.ssl.keystore.StorageEntry
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes
import jetbrains.mps.webr.rpc.rest.filter.runtime.TransactionalResourceFilter
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.assertReadOnly
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.mailbox.persistent.MailboxImpl

import org.glassfish.jersey.server.ContainerRequest

@Path("admin/integrations/mailbox/mailboxes")
class MailboxesResource : XodusRootEntitySequenceResource(transientEntityStore, arrayOf(MailboxImpl::class.java to Mailbox::class.java)) {

    /**
     * Read access is limited to logged-in users who hold ADMIN_READ_APP.
     */
    override fun assertAccess() {
        loggedInUser.hasPermission(Permission.ADMIN_READ_APP).assertAccess()
    }

    override fun assertUpdateAccess() {
        loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP).assertAccess()
    }

    /**
     * The mailbox is not removed in the calling transaction: a user action job opens its own
     * transaction to delete it, and the job is labelled with the mailbox URL.
     */
    override fun doDelete(entity: DatabaseEntity) {
        assertReadOnly()

        userActionJobContainer.getOrCreateJob(Runnable {
            DnqUtils.getTransientStore().transactional { MailboxImpl.deleteMailbox(entity.entity) }
        }, "Remove mailbox ${(entity as Mailbox).mpsClass.getUrl(entity.entity)}")
    }


    @POST
    @Path("testConnection")
    fun testConnection(@Suspended response: AsyncResponse, testData: Mailbox, @Context request: ContainerRequest) {
        assertAccess()

        // The connection check reports back through this callback. A null exception resumes the
        // suspended response with 200 OK. Any other value resumes it with the MessagingException
        // wrapped in a RuntimeException.
        val callback = _FunctionTypes._void_P1_E0<MessagingException> { exc ->
            if (exc == null) {
                response.resume(Response.ok().build())
            } else {
                response.resume(RuntimeException(exc))
            }
        }

        // The protocol is required, so !! throws if it is absent. Only the protocol entity's name
        // property, read as a String, is passed on.
        val protocol = PrimitiveAssociationSemantics.get(find<MailProtocol>(testData.protocol!!).entity, "name", String::class.java, null) as String?
        val sslKey = testData.sslKey?.let { find<StorageEntry>(it) }
        // Without a password in the request, fall back to the one stored for this host and login
        val password = if (testData.provides(Mailbox::password)) {
            testData.password
        } else {
            // A stored password can be reused only by callers with update access, so read-only
            // admins cannot test with saved credentials.
            assertUpdateAccess()
            MailboxImpl.tryToGuessPassword(testData.host, testData.login)
        }

        // Every entity-derived value is resolved above, before the request's transactional session
        // is aborted. After this point checkConnection receives plain values plus the SSL key
        // entity.
        TransactionalResourceFilter.abortSession(request)
        MailboxImpl.checkConnection(
                testData.host,
                testData.port,
                testData.exchangeCompatibilityMode,
                testData.login,
                password,
                protocol,
                testData.connectionTimeOut,
                testData.socketTimeOut,
                sslKey?.entity,
                callback)
    }

}
