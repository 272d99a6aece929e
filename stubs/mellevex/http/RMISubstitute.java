package mellevex.http;

import mellevex.dotcom.DotcomConfig;
import mellevex.util.Helper;

import java.lang.reflect.Method;

/**
 * Stand-in for the call of a method at another server of the dotcom network: the static
 * method runs here, with this server's own device as the caller.
 */
public class RMISubstitute {
    /** What the called server knows of the call. */
    public static class RMIContext {
        String callerDevice;

        public RMIContext(String callerDevice) {
            this.callerDevice = callerDevice;
        }

        public String getCallerDevice() {
            return callerDevice;
        }
    }

    /** Calls cls.method(RMIContext, args...) as the device would. @return what it returns */
    public static Object invokeThere(Object session, String device, Class<?> cls, String method, Object[] args) throws Exception {
        Object[] all = new Object[args.length + 1];
        all[0] = new RMIContext(DotcomConfig.selfDevice().name);
        System.arraycopy(args, 0, all, 1, args.length);
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == all.length) {
                Helper.INFOLOG("RMISubstitute", "at " + device + ": " + cls.getName() + "." + method);
                return m.invoke(null, all);
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + method);
    }
}
