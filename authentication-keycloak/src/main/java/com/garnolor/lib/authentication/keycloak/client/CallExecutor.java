package com.garnolor.lib.authentication.keycloak.client;

import com.garnolor.lib.authentication.api.exception.AlreadyExistsException;
import com.garnolor.lib.authentication.api.exception.BadRequestException;
import com.garnolor.lib.authentication.api.exception.ForbiddenException;
import com.garnolor.lib.authentication.api.exception.NetworkException;
import com.garnolor.lib.authentication.api.exception.NotFoundException;
import com.garnolor.lib.authentication.api.exception.UnauthorizedException;
import com.garnolor.lib.authentication.api.exception.UnknownAuthException;

import java.io.IOException;

import lombok.experimental.UtilityClass;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Maps Retrofit call outcomes onto the authentication API exceptions.
 */
@UtilityClass
final class CallExecutor {

    /**
     * <p>
     * Executes (synchronously) client request and processes response.
     * </p>
     * 
     * @param call the request to execute
     * @throws UnauthorizedException    if authentication failed
     * @throws BadRequestException      if request contains invalid data
     * @throws ForbiddenException       if authenticated person has not enough privileges
     * @throws NotFoundException        if requested entity was not found
     * @throws NetworkException         if a problem occurred communicating with authentication service
     * @throws AlreadyExistsException   if object already exists
     * @throws UnknownAuthException     if unknown error occurs
     */
    public static <T> T execute(Call<T> call) {
        Response<T> response;
        try {
            // This blocks the calling thread. IOException covers transport failures, and any other
            // runtime failure from the call becomes UnknownAuthException.
            response = call.execute();
        } catch (IOException e) {
            throw new NetworkException(e);
        } catch (RuntimeException e) {
            throw new UnknownAuthException(e);
        }

        if(response.isSuccessful()) {
            // A successful response with no content returns null to the caller.
            return response.body();
        } else {
            // Each branch reads the error body once, through getErrorMessage.
            ResponseBody errorBody = response.errorBody();
            switch (response.code()) {
                case 400:
                    throw new BadRequestException(getErrorMessage(errorBody, "Bad request."));
                case 401:
                    throw new UnauthorizedException(getErrorMessage(errorBody, "Unauthorized. Check for correctness of your credentials."));
                case 403:
                    throw new ForbiddenException(getErrorMessage(errorBody, "Action is forbidden. The authenticated identity probably does not have correct privileges."));
                case 404:
                    throw new NotFoundException(getErrorMessage(errorBody, "Requested entity was not found."));
                case 409:
                    throw new AlreadyExistsException(getErrorMessage(errorBody, "Conflict. Given entity already exists."));
                default:
                    // A null default means unknown codes append text only when the server sent a
                    // body. For example, a 500 response with body "oops" gives "Unknown HTTP
                    // exception: 500 oops".
                    String message = getErrorMessage(errorBody, null);
                    throw new UnknownAuthException("Unknown HTTP exception: " + response.code() + (message != null ? " " + message : ""));
            }
        }
    }

	/**
	 * When a body is present its text is returned, even if empty. The default is used only when
	 * there is no body or reading it fails.
	 */
	private static String getErrorMessage(ResponseBody body, String defaultMessage) {
		try {
			return body != null ? body.string() : defaultMessage;
		} catch (IOException e) {
			return defaultMessage;
		} 
	}
}
