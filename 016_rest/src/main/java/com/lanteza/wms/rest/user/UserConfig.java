/*
 * Holds one user's record (name, description, groups and passwords) and serves it as a REST
 * resource. Lookups, saves, adds and deletes all go through UsersConfig's static user list and
 * password file. Read and write checks succeed when any of the user's groups grants access through
 * GroupsConfig. The exported password and the internal privatePassword are separate fields, and
 * save paths copy one into the other depending on the operation.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("UserConfig")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restVerbs = "GET,PUT,POST,DELETE", restLocation = "/v1/{server}/users/{user}")
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{

    @JsonProperty("name")
    @XStreamAlias("Name")
    protected String name;
    @JsonProperty("description")
    @XStreamAlias("Description")
    protected String description;
    @JsonProperty("groups")
    @XStreamAlias("Groups")
    protected List<String> groups = new ArrayList<String>();
    @JsonProperty("password")
    @XStreamAlias("Password")
    protected String password;
    /**
     * Has no JsonProperty and is omitted by XStream, so it appears in neither output while
     * carrying the stored password internally.
     */
    @XStreamOmitField
    protected String privatePassword;

    /**
     * Unlike the named constructor, this one leaves name unset and does not call initUrl.
     */
    public UserConfig()
    {
        super();
        addFieldForKeyMap(Utils.endsWith("", 294 / 59), "");
    }

    /**
     * Registers the name in the key map before initUrl, so the URL built there can include this
     * user.
     */
    public UserConfig(String name)
    {
        super();
        addFieldForKeyMap(Severity.getChars(376 / 125, ""), "");
        this.name = name;
        addToStringKeyMap(Severity.getChars(4 + 108, ""), name);
        initUrl();
    }

    /**
     * Fills the key map from the incoming request after the base init, which is how a
     * request-created instance learns its user.
     */
    protected void doInit() throws ResourceException
    {
        super.doInit();
        addToStringKeyMapFromRequest(Severity.getChars(288 / 46, ""));
    }

    /**
     * * Returns the name of the UserConfig.
     * @return The user name.
     */

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * * Returns the password of the UserConfig for export purposes
     * @return The user password.
     */

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * * Returns the password of the UserConfig for internal use---do not export!
     * @return The private user password.
     */
    public String getPrivatePassword()
    {
        return privatePassword;
    }

    public void setPrivatePassword(String password)
    {
        this.privatePassword = password;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<String> getGroups()
    {
        return groups;
    }

    public void setGroups(List<String> groups)
    {
        this.groups = groups;
    }

    public boolean isValid(ConstraintValidatorContext context)
    {
        return super.isValid(context);
    }

    public boolean hasWarnings()
    {

        return false;
    }

    /**
     * With no requesting user, or a requester missing from the user list, the result stays true.
     * Otherwise it is true only when this name is in the list and the requester is either this
     * same user or a member of the group named by the looked-up string.
     */
    public boolean exists()
    {
        boolean ok = true;
        if (user != null)
        {
            UserConfig currentUser = UsersConfig.getUser(user.getName());
            if (currentUser != null)
            {
                ok = (UsersConfig.getUser(getName()) != null);
                // For example, requester "bob" outside that group asking about "alice" gets false,
                // while asking about "bob" keeps the earlier lookup result.
                if (!currentUser.isMemberOf(Utils.endsWith("", 12 - 20)) && !currentUser.getName().equals(name))
                    ok = false;
            }
        }
        return ok;
    }

    /**
     * After a successful base load, the stored user's groups are appended to the current list. If
     * no user is stored under the name, the list is left as loaded.
     */
    public boolean loadObject()
    {
        boolean gotit = super.loadObject();
        if (gotit)
        {

            UserConfig u = UsersConfig.getUser(name);
            if (u != null)
                groups.addAll(u.getGroups());
        }
        return gotit;
    }

    /**
     * In trade show mode, success is reported and nothing is written.
     */
    public WMSResponse saveObject()
    {
        WMSResponse response = new WMSResponse();
        if (inTradeShowMode)
        {
            log.warn(Severity.getChars(4 + 57, ""));
            response.success = true;
            response.message = Severity.getChars(41 * 11, "");
            return response;

        }
        if (exists())
        {
            // When the password field is not among the fields being saved, the stored private
            // password is placed in password, because updateUser writes getPassword() and would
            // otherwise overwrite it.
            if (!saveFieldList.contains(Severity.getChars(96 - 51, "")))
                password = UsersConfig.getUser(name).privatePassword;
            response = UsersConfig.updateUser(this);
        }
        else
        {
            // Only the message is set here. success keeps WMSResponse's initial value.
            response.message = Severity.getChars(38 - 20, "");
        }
        return response;
    }

    /**
     * addUser2 reads getPrivatePassword(), so the submitted password has to be copied there first.
     */
    public WMSResponse saveNewObject()
    {
        privatePassword = password;
        return UsersConfig.addUser(this);
    }

    public WMSResponse deleteObject()
    {
        return UsersConfig.removeUser(name);
    }

    /**
     * Stops at the first group that grants read access. An empty group list gives false.
     */
    public boolean CanRead(String target)
    {
        boolean flag = false;
        Iterator<String> it = groups.iterator();
        while (it.hasNext())
        {
            String group = it.next();
            flag |= GroupsConfig.CanRead(group, target);
            if (flag == true)
            {
                break;
            }
        }
        return flag;
    }

    /**
     * Same scan as CanRead, using GroupsConfig.CanWrite.
     */
    public boolean CanWrite(String target)
    {
        boolean flag = false;

        Iterator<String> it = groups.iterator();
        while (it.hasNext())
        {
            String group = it.next();
            flag |= GroupsConfig.CanWrite(group, target);
            if (flag == true)
                break;
        }
        return flag;
    }

    public boolean isMemberOf(String group)
    {
        return groups.contains(group);
    }

    /**
     * Removes at most one occurrence and returns true whether or not the group was present.
     */
    public boolean removeFromGroup(String group)
    {
        groups.remove(group);
        return true;
    }

    /**
     * Adds only when the group is absent, so this path never creates duplicates. Returns true in
     * both cases.
     */
    public boolean addToGroup(String group)
    {
        if (!groups.contains(group))
        {
            groups.add(group);
        }
        return true;
    }

    /**
     * Inserts the user name into the URL under the looked-up key before fetching.
     */
    public static UserConfig getObjectFromREST(String user, WMSClientSecurity sec)
    {
        String url = getUrl(Severity.getChars(538 / 124, ""), user, UserConfig.class);
        return (UserConfig)getObjectFromREST(url, UserConfig.class, sec);

    }

    /**
     * Orders users by name. A null name on this object throws NullPointerException.
     */
    public int compareTo(UserConfig other)
    {
        return name.compareTo(other.getName());
    }
}
