// Stand-in for Flutter's binary messenger: it keeps each channel's handler under the channel's
// name, so that the host's side (the example, the tests) calls them as the Dart side would.
package g.a.c.a;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    public final Map<String, Object> handlers = new HashMap<>();
}
