// Stand-in for Flutter's method call: field a is the method's name, a(key) one of its arguments.
package g.a.c.a;

import java.util.Map;

public class i_2 {
    public final String a;
    public final Object arguments;

    public i_2(String method, Object arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
