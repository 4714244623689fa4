/*
 * Holds one login of an account, with username, password and description kept only as bytes from
 * MiscMethods.getXoredBytes and decoded on every getter call. load reads a login by account and
 * position, and loadById reads it by its own id. Both fill the fields from native out-parameter
 * wrappers, then ask the store how many links the login has in order to set the linked flag.
 * cloneLogin copies an instance through clone.
 */
package com.cyvatro.android.model.acc;

import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;

public class AccountLogin extends SPItem implements CyvaTroConstants, Cloneable
{

    /**
     * getId and setId are overridden to use this field instead of the id kept by SPItem, so equals
     * and the link count query work on this value.
     */
    private long id;
    private long accountID;
    private byte[] username;
    private byte[] password;
    private byte[] description;
    private long flags;
    // timestamp here
    private long expiration = new WTimestamp(WTimestamp.WIN_ZERO_TIMESTAMP).getUnixValue();

    /**
     * True when the store reports more than one link for this login; a load leaves it unchanged if
     * the link count query fails.
     */
    private boolean linked = false;

    @Override
    public long getId()
    {
        return id;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    public boolean isLinked()
    {
        return linked;
    }

    public void setIsLinked(boolean linked)
    {
        this.linked = linked;
    }

    public String getUsername()
    {
        return MiscMethods.getUnxoredString(username);
    }

    /**
     * Also sets the SPItem name to the plain username, so the displayed name follows the username.
     */
    public void setUsername(String username)
    {
        this.username = MiscMethods.getXoredBytes(username);
        setName(username);
    }

    public String getPassword()
    {
        return MiscMethods.getUnxoredString(password);
    }

    public void setPassword(String password)
    {
        this.password = MiscMethods.getXoredBytes(password);
    }


    public String getDescription()
    {
        return MiscMethods.getUnxoredString(description);
    }

    public void setDescription(String description)
    {
        this.description = MiscMethods.getXoredBytes(description);
    }

    public long getFlags()
    {
        return flags;
    }

    public void setFlags(long flags)
    {
        this.flags = flags;
    }

    public long getExpiration()
    {
        return expiration;
    }

    public void setExpiration(long expiration)
    {
        this.expiration = expiration;
    }

    public long getAccountID()
    {
        return accountID;
    }

    public void setAccountID(long accountID)
    {
        this.accountID = accountID;
    }

    /**
     * Reads the login at position iIndex of account lAccountID. Fields are set from the wrappers
     * whatever errCode is, and the link count query runs even after a failed read, using the id
     * the wrapper holds. Only the login read's code is returned; a failing link query just leaves
     * linked as it was.
     */
    public int load(SPDBManager spdbManager, long lAccountID, long iIndex)
    {
        setAccountID(lAccountID);
        WLong id = new WLong(), flags = new WLong();
        WString uname = new WString(), passwd = new WString(), desc = new WString();
        WTimestamp tsCre = new WTimestamp(), tsMod = new WTimestamp(), tsExp = new WTimestamp();

        int errCode = spdbManager.spdb.Acc_GetLogin(spdbManager.dbHandle, lAccountID, iIndex, id, uname, passwd,
                desc, flags, tsExp, tsCre, tsMod);

        setId(id.getValue());
        setUsername(uname.getValue());
        setPassword(passwd.getValue());
        setDescription(desc.getValue());
        setFlags(flags.getValue());
        setExpiration(tsExp.getUnixValue());
        setCreated(tsCre.getValue());
        setModified(tsMod.getValue());
        WLong linksCount = new WLong();
        int checkLinks = spdbManager.spdb.Acc_GetLoginLinksCount(spdbManager.dbHandle, id.getValue(), linksCount);
        if (checkLinks == 0)
        {
            if (linksCount.getValue() > 1)
            {
                setIsLinked(true);
            }
            else
            {
                setIsLinked(false);
            }
        }
        return errCode;
    }

    /**
     * Same as load but by login id, also filling the deleted timestamp, and the link query uses
     * lID directly. A link count of 2 sets linked to true; a count of 1 or 0 sets it to false.
     */
    public int loadById(SPDBManager spdbManager, long lID)
    {
        setId(lID);
        WString uname = new WString(), passwd = new WString(), desc = new WString();
        WLong flags = new WLong();
        WTimestamp tsCre = new WTimestamp(), tsMod = new WTimestamp(), tsDel = new WTimestamp(), tsExp = new WTimestamp();

        int errCode = spdbManager.spdb.Acc_GetLoginById(spdbManager.dbHandle, lID, uname, passwd, desc,
                flags, tsExp, tsCre, tsMod, tsDel);

        setUsername(uname.getValue());
        setPassword(passwd.getValue());
        setDescription(desc.getValue());
        setFlags(flags.getValue());
        setExpiration(tsExp.getUnixValue());
        setCreated(tsCre.getValue());
        setModified(tsMod.getValue());
        setDeleted(tsDel.getValue());
        WLong linksCount = new WLong();
        int checkLinks = spdbManager.spdb.Acc_GetLoginLinksCount(spdbManager.dbHandle, lID, linksCount);
        if (checkLinks == 0)
        {
            if (linksCount.getValue() > 1)
            {
                setIsLinked(true);
            }
            else
            {
                setIsLinked(false);
            }
        }
        return errCode;
    }

    /**
     * Two logins are equal when getId matches, whatever their username, password or other fields
     * hold.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean retVal = true;

        if (this == o)
        {
            retVal = true;
        }
        else if (o == null)
        {
            retVal = false;
        }
        else if (o instanceof AccountLogin)
        {
            AccountLogin newGroup = (AccountLogin) o;
            retVal = (getId() == newGroup.getId()); // we don't care about name
        }
        else
        {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Returns the result of super.clone(), or null if that throws CloneNotSupportedException,
     * whose stack trace is printed.
     */
    public AccountLogin cloneLogin() {
        AccountLogin newAL = null;

        try {
            newAL = (AccountLogin) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return newAL;
    }
}
