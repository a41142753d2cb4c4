/*
 * Maps exceptions of any type that escape a resource or filter to an HTTP response. Not-found and
 * not-authorized exceptions become fixed plain-text 404 and 401 replies, and other JAX-RS
 * exceptions keep their own response. Jackson mapping errors become a 400 ErrorResponse naming the
 * offending field path, and anything else is logged at error level and answered with a 500
 * ErrorResponse.
 */
package rs.sydador.lpfr.api;

import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.List;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.esdc.ErrorResponse;
import rs.sydador.lpfr.model.esdc.StatusCodes;

@Provider
public class ExceptionHandler implements ExceptionMapper<Exception>{
    private final static Logger logger = LoggerFactory.getLogger(ExceptionHandler.class);

    @Override
    public Response toResponse(Exception e) {
        logger.warn("Exception", e);

        // NotFoundException and NotAuthorizedException are subclasses of WebApplicationException,
        // so they must be tested before the generic branch to get these fixed bodies.
        if (e instanceof NotFoundException) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Not found")
                    .header("Content-type", MediaType.TEXT_PLAIN)
                    .build();
        } else if (e instanceof NotAuthorizedException) {
            return Response.status(Response.Status.UNAUTHORIZED)
                    .entity("Unauthorized")
                    .header("Content-type", MediaType.TEXT_PLAIN)
                    .build();
        } else if (e instanceof WebApplicationException) {
            // Any other WebApplicationException returns the response it already carries, with
            // status and entity unchanged.
            return ((WebApplicationException) e).getResponse();
        } else if (e instanceof JsonMappingException) {
            List<JsonMappingException.Reference> path = ((JsonMappingException) e).getPath();
            StringBuilder fieldName = new StringBuilder();
            // Named references are joined with dots, and array positions are appended in brackets
            // with no dot: a path of items, index 2, price gives items[2].price.
            for (JsonMappingException.Reference reference : path) {
                if (reference.getFieldName() != null) {
                    if (fieldName.length() > 0)
                        fieldName.append('.');
                    fieldName.append(reference.getFieldName());
                } else {
                    fieldName.append('[');
                    fieldName.append(reference.getIndex());
                    fieldName.append(']');
                }
            }
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorResponse("Invalid value", new ErrorResponse.ModelError(fieldName.toString(), StatusCodes.InvalidFieldValue)))
                    .build();
        } else
            logger.error("Exception", e);

        return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new ErrorResponse("Internal server error", new ErrorResponse.ModelError(StatusCodes.UndefinedWarning)))
                .build();
    }
}
