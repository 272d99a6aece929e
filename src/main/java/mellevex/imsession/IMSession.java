package mellevex.imsession;

import mellevex.exception.IMContextException;
import mellevex.http.IMRequest;
import mellevex.util.IMProperties;

import java.util.Arrays;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

/** A user's session: of a JSP page with its request, or of a task without one. */
public class IMSession {
    public HttpServletRequest request = null;
    public HttpServletResponse response = null;
    public JspWriter out = null;
    public String httpx_host = null;
    public IMRequest imRequest = null;
    public String regID = null;
    public String regRights = null;
    public String regGroup = null;
    public boolean bRegNotNeeded = false;
    public Properties sessionVariables = null;

    /** A task's session. */
    public IMSession() {
    }

    /** A page's session; the user registered in the HTTP session stays registered. */
    public IMSession(HttpServletRequest request, HttpServletResponse response, JspWriter out) {
        this.request = request;
        this.response = response;
        this.out = out;
        httpx_host = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
        HttpSession hs = request.getSession(false);
        if (hs != null) regID = (String) hs.getAttribute("regID");
    }

    public void setNonCacheable() {
        if (response == null) return;
        response.setHeader("Cache-Control", "no-cache, no-store");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);
    }

    /** @return true when a user is registered or no registration is needed */
    public boolean regOK() {
        return regID != null || bRegNotNeeded;
    }

    public void setRegID(String regID) {
        this.regID = regID;
        if (request != null) request.getSession().setAttribute("regID", regID);
    }

    /** Makes the IMRequest of the HTTP request, anew when force is set. */
    public void createIMRequest(boolean force) throws IMContextException {
        if (request == null) throw new IMContextException("no HTTP request in this session");
        if (imRequest == null || force) imRequest = new IMRequest(this);
    }

    /** @return true when the user id is one of the static users of CONF/self.rec */
    public static boolean isStatic(String id) {
        String users = IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/self.rec", "StaticUsers", "");
        return Arrays.asList(users.split(",")).contains(id);
    }
}
