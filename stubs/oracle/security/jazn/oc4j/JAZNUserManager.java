// Stand-in for Oracle JAZN (the JAAS provider of OC4J): its user manager. No JAZN realm exists in this build,
// so it knows no users or groups of its own and cannot create any.
package oracle.security.jazn.oc4j;

import com.dorbevel.security.AbstractUserManager;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class JAZNUserManager extends AbstractUserManager
{
    public void init(Properties properties) throws InstantiationException
    {
    }

    public User getUser(HttpServletRequest request, String username)
    {
        return getUser(username);
    }

    public User getUser(String username)
    {
        return null;
    }

    public User getUser(String certificateIssuerDN, BigInteger certificateSerial)
    {
        return null;
    }

    public Group getGroup(String name)
    {
        return null;
    }

    public User createUser(String username, String password) throws InstantiationException
    {
        throw new InstantiationException("No JAZN realm: user '" + username + "' cannot be created");
    }

    public boolean remove(User user)
    {
        return false;
    }

    public int getUserCount()
    {
        return 0;
    }

    public List getUsers(int skip, int max)
    {
        return Collections.EMPTY_LIST;
    }
}
