// Stand-in for androidx FileProvider's path strategy: the authority (a) and its named roots (b).
package unnamed;

import java.util.HashMap;

public final class cx {
    public final String a;
    /** Root name to canonical root folder. */
    public final HashMap b = new HashMap();

    public cx(String authority) {
        this.a = authority;
    }
}
