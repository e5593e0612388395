/*
 * Translates JAX-RS client exceptions from the Keycloak admin client into the library's
 * AuthException hierarchy. The generic mapToModelException dispatches on the runtime type. A
 * ProcessingException is unwrapped to its cause, and a ClientErrorException is classified by HTTP
 * status. Anything unrecognised becomes UnknownAuthenticationException. The execute helpers run a
 * lambda and apply this mapping to any Exception it throws, which is how the wrappers turn every
 * failure into an AuthException.
 */
package com.garnolor.lib.authclient.keycloak;

import com.garnolor.lib.authclient.core.exceptions.AlreadyExistsException;
import com.garnolor.lib.authclient.core.exceptions.AuthException;
import com.garnolor.lib.authclient.core.exceptions.BadRequestException;
import com.garnolor.lib.authclient.core.exceptions.ForbiddenException;
import com.garnolor.lib.authclient.core.exceptions.NotFoundException;
import com.garnolor.lib.authclient.core.exceptions.UnauthorizedException;
import com.garnolor.lib.authclient.core.exceptions.UnknownAuthenticationException;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;

public class KeycloakExceptionMapper {

   private static final String BAD_REQUEST = "Bad request.";
   private static final String UNAUTHORIZED = "Unauthorized. Check for correctness of your credentials.";
   private static final String FORBIDDEN = "Action is forbidden. The authenticated user probably does not have correct"
         + " privilegies. The user must have been assigned to correct roles from real-management client roles.";
   private static final String NOT_FOUND = "Requested entity was not found.";
   private static final String CONFLICT = "Conflict. Given entity already exists";

   /**
    * ProcessingException is tested first and ClientErrorException second. Any other Exception type
    * is wrapped as unknown.
    */
   public static AuthException mapToModelException(Exception e) {
      if (e instanceof javax.ws.rs.ProcessingException) {
         return mapToModelException((javax.ws.rs.ProcessingException) e);
      }
      if (e instanceof javax.ws.rs.ClientErrorException) {
         return mapToModelException((javax.ws.rs.ClientErrorException) e);
      }
      return new UnknownAuthenticationException(e);
   }

   /**
    * For example, a ProcessingException caused by a 404 ClientErrorException yields
    * NotFoundException. One caused by an IOException yields UnknownAuthenticationException
    * wrapping the outer exception.
    */
   public static AuthException mapToModelException(javax.ws.rs.ProcessingException e) {
      final Throwable cause = e.getCause();
      if (!(cause instanceof javax.ws.rs.ClientErrorException)) {
         return new UnknownAuthenticationException(e);
      }

      return mapToModelException((javax.ws.rs.ClientErrorException) cause);
   }

   public static AuthException mapToModelException(javax.ws.rs.ClientErrorException e) {
      // 400, 401, 403, 404 and 409 map to specific subtypes. Any other status, including 5xx or
      // 422, becomes UnknownAuthenticationException.
      switch (e.getResponse().getStatus()) {
         case 400:
            return new BadRequestException(BAD_REQUEST, e);
         case 401:
            return new UnauthorizedException(UNAUTHORIZED, e);
         case 403:
            return new ForbiddenException(FORBIDDEN, e);
         case 404:
            return new NotFoundException(NOT_FOUND, e);
         case 409:
            return new AlreadyExistsException(CONFLICT, e);
         default:
            return new UnknownAuthenticationException(e);
      }
   }

   /**
    * Checks the raw JAX-RS NotFoundException, either thrown directly or as the direct cause of a
    * ProcessingException; deeper nesting is not matched.
    */
   public static boolean isNotFound(Exception e) {
      return (e instanceof javax.ws.rs.NotFoundException)
            || (e instanceof javax.ws.rs.ProcessingException && e.getCause() instanceof javax.ws.rs.NotFoundException);
   }

   /**
    * Catches Exception only, so an Error thrown by the lambda propagates unmapped.
    */
   public static <T> T execute(Executor<T> executor) throws AuthException {
      try {
         return executor.execute();
      } catch (Exception e) {
         throw mapToModelException(e);
      }
   }

   /**
    * The void counterpart of execute for operations with no result.
    */
   public static void execute(Processor processor) throws AuthException {
      try {
         processor.process();
      } catch (Exception e) {
         throw mapToModelException(e);
      }
   }

   private KeycloakExceptionMapper() {}

   /**
    * These interfaces exist because java.util.function types cannot throw checked exceptions, and
    * the delegated calls declare throws Exception.
    */
   @FunctionalInterface
   public interface Executor<T> {
      T execute() throws Exception;
   }

   @FunctionalInterface
   public interface Processor {
      void process() throws Exception;
   }
}
