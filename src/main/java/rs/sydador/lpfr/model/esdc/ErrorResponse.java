/*
 * Builds an error reply: an optional message plus per-property error lists, with null fields left
 * out of the JSON. Constructors set up the list, addError merges more errors into it, and
 * hasErrors reports whether any entry exists. A ModelError with an empty property holds errors not
 * tied to one field.
 */
package rs.sydador.lpfr.model.esdc;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {

    public String message;
    public List<ModelError> modelState;

    /**
     * Starts with an empty list so addError can append, and hasErrors stays false until something
     * is added.
     */
    public ErrorResponse() {
        modelState = new LinkedList<>();
    }

    public ErrorResponse(String message, List<ModelError> modelState) {
        this.message = message;
        this.modelState = modelState;
    }

    public ErrorResponse(String message, ModelError modelState) {
        this.message = message;
        this.modelState = new LinkedList<>(Collections.singletonList(modelState));
    }

    /**
     * Matches on property name. For an existing entry the new messages are appended to its list;
     * otherwise the whole ModelError is added. E.g. ("x", "a") then ("x", "b") leaves one entry x
     * with [a, b]. Returns this for chaining.
     */
    public ErrorResponse addError(ModelError modelError) {
        for (ModelError e: this.modelState) {
            if (e.property.equals(modelError.property)) {
                for (String error: modelError.errors) {
                    e.errors.add(error);
                }
                return this;
            }
        }
        modelState.add(modelError);
        return this;
    }

    public boolean hasErrors() {
        return !modelState.isEmpty();
    }

    public static class ModelError {
        public String property;
        public List<String> errors;

        public ModelError(String property, List<String> errors) {
            this.property = property;
            this.errors = errors;
        }

        public ModelError(String property, String error) {
            this.property = property;
            this.errors = new LinkedList<>();
            this.errors.add(error);
        }

        public ModelError(String property, String[] errors) {
            this.property = property;
            this.errors = Arrays.asList(errors);
        }

        public ModelError(List<String> errors) {
            this.property = "";
            this.errors = errors;
        }

        public ModelError(String error) {
            this.property = "";
            this.errors = new LinkedList<>();
            this.errors.add(error);
        }

        public ModelError(String[] errors) {
            this.property = "";
            this.errors = Arrays.asList(errors);
        }
    }
}
