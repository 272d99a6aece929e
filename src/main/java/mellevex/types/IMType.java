package mellevex.types;

import javax.servlet.http.HttpServletRequest;

/** The type of a field, converting a request's input into the field's value. */
public class IMType {
    /** @return the type of that name: plain text, the only type here */
    public static IMType getTypeFor(String name) {
        return new IMType();
    }

    /** @return the request's value of the field */
    public String convertInputField(HttpServletRequest request, String field) {
        return request.getParameter(field);
    }
}
