/*
 * Tests IfaceToolbox on Spring mock request, response and JSP writer objects. Each call points the
 * request at a remote address, drops the servlet session, and checks isRegOK on a new IMSession.
 * Rights come from the address masks in access.cfg, or from import.cfg when access.cfg is missing,
 * and are narrowed for a named user. Other tests read the XML or plain-text answers captured in
 * written, or check the login redirect, the parameter filter and the temporary files.
 */
package mellevex.jsputil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import mellevex.TestEnv;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMFieldManager;
import mellevex.types.flag.IMTypeur;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

class IfaceToolboxTest {
    MockHttpServletRequest request = new MockHttpServletRequest();
    MockHttpServletResponse response = new MockHttpServletResponse();
    StringWriter written = new StringWriter();

    @BeforeEach
    void setUp() throws Exception {
        TestEnv.reset();
        request.setRemoteAddr("127.0.0.1");
    }

    /**
     * Every session shares the field request and response, and its output ends up in written.
     */
    IMSession session() {
        return new IMSession(request, response, new MockJspWriter(written));
    }

    /** @return the session of a call from that address, authorized or not */
    IMSession call(String ip, boolean authorized) throws Exception {
        request.setRemoteAddr(ip);
        // Drops the mock's servlet session, so the new IMSession does not start from one left by
        // an earlier call.
        request.setSession(null);
        IMSession session = session();
        assertEquals(authorized, IfaceToolbox.isRegOK(session));
        return session;
    }

    @Test
    void remoteCallIsAuthorizedByItsAddress() throws Exception {
        IMSession session = call("127.0.0.1", true);
        assertEquals("remote:127.0.0.1", session.regID);
        assertEquals("S", session.regRights);
        assertNotNull(session.imRequest);
        assertNull(session.sessionVariables);
        assertEquals("no-cache, no-store", response.getHeader("Cache-Control"));
        // A second session on the same request, with its servlet session kept, is expected to know
        // the caller again.
        assertEquals("remote:127.0.0.1", session().regID);
    }

    @Test
    void mostSpecificMaskWins() throws Exception {
        TestEnv.write("conf/access.cfg", "10.0.0.0/8=AB\n10.1.0.0/16=C,nolock\n10.1.2.3=D\n");
        assertEquals("C", call("10.1.9.9", true).regRights);
        assertEquals("false", call("10.1.9.9", true).sessionVariables.getProperty("IfaceLockStudies"));
        assertEquals("AB", call("10.2.0.1", true).regRights);
        assertEquals("D", IfaceToolbox.getRightsForIP("10.1.2.3").getRights());
        call("11.0.0.1", false);
    }

    @Test
    void importCfgServesWhenAccessCfgIsMissing() throws Exception {
        Files.delete(Paths.get(TestEnv.IM, "conf/access.cfg"));
        TestEnv.write("conf/import.cfg", "127.0.0.0/24=I\n");
        assertEquals("I", call("127.0.0.9", true).regRights);
    }

    @Test
    void dotcomDeviceGetsFullRights() throws Exception {
        assertEquals(IMTypeur.fullRight(), call("192.0.2.2", true).regRights);
        request.setRemoteAddr("127.0.0.1");
        request.setSession(null);
        assertFalse(IfaceToolbox.isRegOK(session(), true));
    }

    @Test
    void usersGetTheirOwnRightsWithinTheCallersRights() throws Exception {
        TestEnv.write("conf/self.rec", "StaticUsers=svc,tech\n");
        TestEnv.sql("insert into ACCESSTBL values (?, ?, ?)", "anna", "RW", "radiology");
        request.setParameter("cUserID", "tech");
        assertEquals(IMTypeur.fullRight(), call("192.0.2.2", true).regRights);
        assertEquals("S", call("127.0.0.1", true).regRights);
        request.setParameter("cUserID", "anna");
        IMSession anna = call("192.0.2.2", true);
        assertEquals("anna", anna.regID);
        assertEquals("RW", anna.regRights);
        assertEquals("radiology", anna.regGroup);
        TestEnv.write("conf/access.cfg", "127.0.0.1=RS\n");
        assertEquals("R", call("127.0.0.1", true).regRights);
    }

    @Test
    void answersInXml() throws Exception {
        IMSession session = call("127.0.0.1", true);
        IfaceToolbox.openXMLResult(session);
        IfaceToolbox.printXMLTag(session.out, "a", "x<y");
        IfaceToolbox.printXMLTagln(session.out, "b", null);
        IfaceToolbox.printXMLOK(session, List.of("w&1"), false);
        IfaceToolbox.printXMLErrors(session, IfaceToolbox.ErrorType.Transient, List.of("e1", "e2"), false);
        IfaceToolbox.printXMLError(session, null, "e3", true);
        IfaceToolbox.closeXMLResult(session);
        assertEquals("text/xml", response.getContentType());
        // printXMLTag escapes '<' and '&', and a null value gives an empty tag. The error with
        // true appears in a result of its own, with the user id, nested in the open one. An error
        // with a null type has no type element.
        assertEquals("<result>\n <userid>remote:127.0.0.1</userid>\n<a>x&lt;y</a><b/>\n <ok/> <warning><message>w&amp;1</message></warning>\n"
                + " <error><type>TRANSIENT</type><message>e1</message></error>\n <error><type>TRANSIENT</type><message>e2</message></error>\n"
                + "<result>\n <userid>remote:127.0.0.1</userid>\n <error><message>e3</message></error>\n</result>\n</result>\n", written.toString());
    }

    @Test
    void answersInReturnStringForm() throws Exception {
        IMSession session = call("127.0.0.1", true);
        IfaceToolbox.printOK(session, List.of("w1"));
        IfaceToolbox.printError(session, IfaceToolbox.ErrorType.Permanent, "e1");
        IfaceToolbox.printErrors(session, null, List.of("e2", "e3"));
        IfaceToolbox.printResult(session, "v");
        assertEquals("text/plain", response.getContentType());
        String u = "#USERID: remote:127.0.0.1\n";
        // Each answer starts with its own #USERID line. A null error type leaves out #ERROR-TYPE,
        // and printResult puts the value on the line after "#RESULT:".
        assertEquals(u + "#RESULT: OK\n#WARNING: w1\n" + u + "#RESULT: FAILED\n#ERROR-TYPE: PERMANENT\n#ERROR: e1\n"
                + u + "#RESULT: FAILED\n#ERROR: e2\n#ERROR: e3\n" + u + "#RESULT:\nv\n", written.toString());
    }

    @Test
    void loginAndRedirectHandsOnTheUser() throws Exception {
        // Without cUser, the redirect goes straight to the target.
        IfaceToolbox.loginAndRedirect(session(), "/iface/priors.jsp");
        assertEquals("/iface/priors.jsp", response.getRedirectedUrl());
        request.setParameter("cUser", "anna b");
        // session() reads the field, and the first response has already been redirected, so a new
        // one is needed.
        response = new MockHttpServletResponse();
        IfaceToolbox.loginAndRedirect(session(), "/x.jsp?a=1");
        // The user, an empty password and the destination are URL-encoded into the login page's
        // query: the space becomes '+' and "/x.jsp?a=1" becomes %2Fx.jsp%3Fa%3D1.
        assertEquals("http://localhost:80/main/login.jsp?reg_user=anna+b&reg_passwd=&reg_dest=%2Fx.jsp%3Fa%3D1", response.getRedirectedUrl());
    }

    @Test
    void processParametersTakesTheWishedFields() {
        request.setParameter("SYUI", "1.2.3");
        request.setParameter("cOther", "o");
        Properties props = IfaceToolbox.processParameters(request, new IMFieldManager(), new String[] {"SYUI", "cOther", "DATE"});
        // DATE is wished for but not in the request, so only the two fields that are present come
        // back.
        assertEquals(2, props.size());
        assertEquals("1.2.3", props.getProperty("SYUI"));
        assertEquals("o", props.getProperty("cOther"));
    }

    @Test
    void createTmpFileHoldsTheString() throws Exception {
        String path = IfaceToolbox.createTmpFile("hello", "iface");
        assertTrue(path.startsWith(TestEnv.IM + "/tmp/iface"));
        assertEquals("hello", Files.readString(Paths.get(path)));
        // With null content the temporary file is still created, but it is empty.
        assertEquals(0, Files.size(Paths.get(IfaceToolbox.createTmpFile(null, "iface"))));
    }
}
