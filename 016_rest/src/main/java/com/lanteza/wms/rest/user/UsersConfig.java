/*
 * Manages the set of users, which the password file holds and the static list staticUsers mirrors.
 * loadAdminPassword rebuilds that list from the file, and getUser calls it on every lookup, so
 * lookups reflect the file's current contents. updateUser, removeUser and addUser write straight
 * to the file. In trade show mode those three report success without writing. A REST POST on the
 * collection is handed to a new UserConfig.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restVerbs = "GET,POST", restLocation = "/v1/{server}/users")
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{

    /**
     * Per-instance copy that is serialized as repeated "User" elements. loadObject refills it from
     * staticUsers.
     */
    @JsonProperty("users")
    @XStreamImplicit(itemFieldName = "User")
    public List<UserConfig> users = new ArrayList<UserConfig>();
    /**
     * Shared by all instances and threads. It is replaced with a new list on each successful load
     * and stays null until the password file is first read.
     */
    @XStreamOmitField
    public static List<UserConfig> staticUsers = null;
    @XStreamOmitField
    protected static long staticVersion;

    public UsersConfig()
    {
        super();

    }

    public List<UserConfig> getUsers()
    {
        return users;
    }

    public void setUsers(List<UserConfig> users)
    {
        this.users = users;
    }

    /**
     * An anonymous request receives every loaded user. An authenticated requester in the group
     * named by the looked-up string receives all users, and any other requester receives only
     * their own entry.
     */
    public boolean loadObject()
    {
        loadAdminPassword();
        users.clear();
        if (user == null)
        {

            if (staticUsers != null)
            {
                users.addAll(staticUsers);
            }
        }
        else
        {
            UserConfig u = UsersConfig.getUser(user.getName());
            if (u.isMemberOf(Severity.getChars(27 * 57, "")))
                users.addAll(staticUsers);
            else
                users.add(u);
        }
        return true;
    }

    /**
     * Concatenates the static base path with a fixed suffix, so every instance uses the same file.
     */
    public static String getUserPasswordFile()
    {
        return wowzaBasePath + Severity.getChars(7 * 25, "");
    }

    /**
     * A new list is built only when both the registry and the file are found. Otherwise the
     * previous staticUsers stays in place. status is never changed, so the method returns true.
     */
    public static boolean loadAdminPassword()
    {
        boolean status = true;
        String location = getUserPasswordFile();
        AuthenticationPasswordFiles adminPasswordFiles = AuthenticationPasswordFiles.getInstance();
        if (adminPasswordFiles != null)
        {
            AuthenticationPasswordFile pf = adminPasswordFiles.getPasswordFile(new File(location));

            if (pf != null)
            {
                staticUsers = new ArrayList<UserConfig>();
                Map<String, String> pws = pf.getPasswordVals();
                Map<String, List<String>> groups = pf.getGroupVals();
                Iterator<String> it = pws.keySet().iterator();
                while (it.hasNext())
                {
                    String user = it.next();
                    String password = pws.get(user);
                    UserConfig userConfig = new UserConfig();
                    userConfig.setName(user);
                    userConfig.setPrivatePassword(password);
                    // Each user's groups come from the file's group map under the same key as the
                    // password.
                    userConfig.groups.addAll(groups.get(user));
                    staticUsers.add(userConfig);
                }

            }

        }

        return status;
    }

    /**
     * Reloads first, then returns the first entry whose name equals username, or null when none
     * matches.
     */
    public static UserConfig getUser(String username)
    {
        UserConfig user = null;
        loadAdminPassword();
        Iterator<UserConfig> it = staticUsers.iterator();
        while (it.hasNext())
        {
            UserConfig next = it.next();

            if (next.getName().equals(username))
            {
                user = next;
                break;
            }
        }
        return user;
    }

    /**
     * An unknown username yields false rather than an error.
     */
    public static boolean isMemberOf(String username, String group)
    {
        boolean status = false;
        UserConfig user = getUser(username);
        if (user != null)
        {
            status = user.isMemberOf(group);
        }
        return status;
    }

    /**
     * Writes getPassword(), not the private password, which is why UserConfig.saveObject fills
     * password before calling here.
     */
    public static WMSResponse updateUser(UserConfig user)
    {
        WMSResponse response = new WMSResponse();

        if (inTradeShowMode)
        {
            log.warn(Utils.endsWith("", -50 - 63));
            response.success = true;
            response.message = Utils.endsWith("", -23 - -63);
            return response;

        }
        String location = getUserPasswordFile();
        AuthenticationPasswordFiles adminPasswordFiles = AuthenticationPasswordFiles.getInstance();
        // If the registry or the file is missing, the response is returned with neither success
        // nor message set here.
        if (adminPasswordFiles != null)
        {
            AuthenticationPasswordFile pf = adminPasswordFiles.getPasswordFile(new File(location));

            if (pf != null)
            {
               
                if (pf.updateUser(user.getName(), user.getPassword(),user.getGroups()))
                {
                    response.success = true;
                }
                else
                {
                    response.message = Utils.endsWith("", 7*57);
                }
            }

        }
        return response;
    }

    /**
     * Deletes by name through the password file. Failure handling mirrors updateUser.
     */
    public static WMSResponse removeUser(String username)
    {
        WMSResponse response = new WMSResponse();

        if (inTradeShowMode)
        {
            log.warn(Severity.getChars(39 * 21, ""));
            response.success = true;
            response.message = Severity.getChars(-8 - 10, "");
            return response;

        }
        String location = getUserPasswordFile();
        AuthenticationPasswordFiles adminPasswordFiles = AuthenticationPasswordFiles.getInstance();
        if (adminPasswordFiles != null)
        {
            AuthenticationPasswordFile pf = adminPasswordFiles.getPasswordFile(new File(location));
            if (pf != null)
            {
                if (pf.deleteUser(username))
                {
                    response.success = true;
                }
                else
                {
                    response.message = Utils.endsWith("",  405/105 );
                }
            }

        }
        return response;
    }

    /**
     * Applies the trade show check, then delegates the actual write to addUser2.
     */
    public static WMSResponse addUser(UserConfig user)
    {
        WMSResponse response = new WMSResponse();

        if (inTradeShowMode)
        {
            log.warn(Severity.getChars(19 * 57, ""));
            response.success = true;
            response.message = Utils.endsWith("", -55 - 2);
            return response;
        }
        return addUser2(user);

    }

    /**
     * Passes the private password, which UserConfig.saveNewObject copies from the submitted
     * password before calling addUser.
     */
    protected static WMSResponse addUser2(UserConfig user)
    {
        WMSResponse response = new WMSResponse();
        String location = getUserPasswordFile();
        AuthenticationPasswordFiles adminPasswordFiles = AuthenticationPasswordFiles.getInstance();
        if (adminPasswordFiles != null)
        {
            AuthenticationPasswordFile pf = adminPasswordFiles.getPasswordFile(new File(location));
            if (pf != null)
            {
                if (pf.addUser(user.getName(), user.getPrivatePassword(),user.getGroups()))
                {
                    response.success = true;
                }
                else
                {
                    response.message = Utils.endsWith("", 31*53);
                }
            }

        }
        return response;
    }

    /**
     * A fresh UserConfig parses the entity with this request. Its status is copied here, and any
     * exception it recorded becomes the XML response body.
     */
    public Representation post(Representation entity)
    {
        UserConfig config = new UserConfig();
        Representation response = config.post(entity, getRequest());
        this.setStatus(config.getStatus());
        if (config.currentException != null)
        {
            this.getResponse().setEntity(config.currentException.getXML(), MediaType.APPLICATION_XML);

        }
        return response;
    }

    public static UsersConfig getObjectFromREST(WMSClientSecurity sec)
    {
        return (UsersConfig)getObjectFromREST(getUrl(UsersConfig.class), UsersConfig.class, sec);
    }
}
