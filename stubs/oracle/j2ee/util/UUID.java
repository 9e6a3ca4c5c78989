// Stand-in for the OC4J UUID utility: createSecureRandom() answers the one SecureRandom of the process, creating it
// on the first call (ApplicationServer calls it at start unless oc4j.developer.lazySecureRandomCreation is set).
package oracle.j2ee.util;

import java.security.SecureRandom;

public class UUID
{
    private static SecureRandom random;

    public static synchronized SecureRandom createSecureRandom()
    {
        if (random == null)
            random = new SecureRandom();
        return random;
    }
}
