// Stand-in for Oracle JAZN: the response wrapper its security filter puts around the container's response.
package oracle.security.jazn.oc4j;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class JAZNServletResponse extends HttpServletResponseWrapper
{
    public JAZNServletResponse(HttpServletResponse response)
    {
        super(response);
    }
}
