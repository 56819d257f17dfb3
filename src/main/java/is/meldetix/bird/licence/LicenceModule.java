/*
 * Holds one licensed module's fields as read from the licence document and checks its key.
 * validateLicence recomputes the expected key from the server id, customer id and the module's own
 * fields, and marks the module valid only when that key equals the stored one. All setters must
 * therefore be applied before validation, as Licence does. getXml renders the fields plus the
 * validity flag for display. The user count starts at -66, the same value as
 * Licence.NO_USER_LIMIT, meaning no user limit.
 */
package is.meldetix.bird.licence;

import java.security.MessageDigest;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class LicenceModule
{
    private String name;
    private String version;
    private String validFrom;
    private String validTo;
    private String licenceKey;
    private int numberOfUsers;
    private boolean isValid;

    public LicenceModule(String name, String version, String key)
    {
        numberOfUsers = -66;
        isValid = false;
        this.name = name;
        this.version = version;
        licenceKey = key;
    }

    public LicenceModule()
    {
        numberOfUsers = -66;
        isValid = false;
    }

    public boolean isValid()
    {
        return isValid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getValidTo()
    {
        return validTo;
    }

    public void setValidTo(String validTo)
    {
        this.validTo = validTo;
    }

    public String getValidFrom()
    {
        return validFrom;
    }

    public void setValidFrom(String validFrom)
    {
        this.validFrom = validFrom;
    }

    public String getLicenceKey()
    {
        return licenceKey;
    }

    public void setLicenceKey(String licenceKey)
    {
        this.licenceKey = licenceKey;
    }

    public int getNumberOfUsers()
    {
        return numberOfUsers;
    }

    public void setNumberOfUsers(int numberOfUsers)
    {
        this.numberOfUsers = numberOfUsers;
    }

    public Element getXml()
    {
        Element el = DocumentHelper.createElement("module");
        if(name != null)
            el.addElement("name").setText(name);
        if(licenceKey != null)
            el.addElement("licencekey").setText(licenceKey);
        // The no-limit marker is shown as "Unlimited"; any other count is written as a number, for
        // example 10 as "10".
        if(numberOfUsers == -66)
            el.addElement("users").setText("Unlimited");
        else
            el.addElement("users").setText("" + numberOfUsers);
        if(validFrom != null)
            el.addElement("validfrom").setText(validFrom);
        if(validTo != null)
            el.addElement("validto").setText(validTo);
        if(version != null)
            el.addElement("version").setText(version);
        el.addElement("isvalid").setText(isValid ? "true" : "false");
        return el;
    }

    /**
     * Only ever sets the flag to true; a later call whose key does not match leaves an earlier
     * true in place.
     */
    public void validateLicence(String serverId, String customerId)
    {
        String validKey = generateKey(serverId, customerId);
        if(validKey.equals(licenceKey))
            isValid = true;
    }

    private String generateKey(String serverId, String customerId)
    {
        try
        {
            // The seed is a fixed prefix, then customer id, server id and name. The user count is
            // added only when limited, the dates only when non-empty, and the version last. Null
            // fields concatenate as "null", so a user count of 10 adds "10" and the no-limit
            // marker adds nothing.
            String seed = "LICENCE_SALT_PLACEHOLDER" + customerId + serverId + name;
            if(numberOfUsers != -66)
                seed = seed + numberOfUsers;
            if(!"".equalsIgnoreCase(validFrom))
                seed = seed + validFrom;
            if(!"".equalsIgnoreCase(validTo))
                seed = seed + validTo;
            seed = seed + version;
            // The UTF-8 bytes are hashed with MD5, giving 16 bytes, which the loop below turns
            // into 32 lowercase hex characters.
            byte buffer[] = seed.getBytes("UTF-8");
            byte result[] = null;
            StringBuffer buf = null;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            result = new byte[md5.getDigestLength()];
            md5.reset();
            md5.update(buffer);
            result = md5.digest();
            buf = new StringBuffer(result.length * 2);
            for(int i = 0; i < result.length; i++)
            {
                int intVal = result[i] & 0xff;
                // Pads values below 16 so every byte takes two characters, for example 0x0a
                // becomes "0a" rather than "a".
                if(intVal < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(intVal));
            }

            return buf.toString();
        }
        catch(Exception ex)
        {
            // Any failure is printed and null is returned instead of a key.
            ex.printStackTrace();
        }
        return null;
    }
}
