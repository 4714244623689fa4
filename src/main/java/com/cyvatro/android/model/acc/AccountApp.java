/*
 * Holds one application account read from the SPDB store through SPDBManager, keeping the URL and
 * comment only as bytes from MiscMethods.getXoredBytes and turning them back into strings on every
 * read. Either load overload fills the fields from native out-parameter wrappers. If that read
 * succeeds, it then loads the icon bitmap and the account's login count. The stored URL is a
 * comma-separated record whose first field is a numeric OS type; getLink reads the link back out
 * of it, while convertToSPBDUrl and getSPBDUrl build such records.
 */
package com.cyvatro.android.model.acc;

import android.text.TextUtils;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.misc.MiscMethods;
import com.cyvatro.android.model.SPItem;

public class AccountApp extends SPItem implements CyvaTroConstants
{

    private long groupID;
    /**
     * Kept as the output of MiscMethods.getXoredBytes; go through getUrl and setUrl rather than
     * the array, since getLink and convertToSPBDUrl parse the decoded string.
     */
    private byte[] url;
    private long type;
    // refer to bmp stored in bmps table
    private long icon;
    // xored comment
    private byte[] comment;
    /**
     * Number of logins under this account, set by load from Acc_GetLoginCount; it stays 0 when the
     * account read fails.
     */
    public int loginCount = 0;

    public String getUrl()
    {
        return MiscMethods.getUnxoredString(url);
    }

    public void setUrl(String url)
    {
        this.url = MiscMethods.getXoredBytes(url);
    }

    public long getType()
    {
        return type;
    }

    public void setType(long type)
    {
        this.type = type;
    }

    public long getIcon()
    {
        return icon;
    }

    public void setIcon(long icon)
    {
        this.icon = icon;
    }

    public String getComment()
    {
        return MiscMethods.getUnxoredString(comment);
    }

    public void setComment(String comment)
    {
        this.comment = MiscMethods.getXoredBytes(comment);
    }

    public long getGroupID()
    {
        return groupID;
    }

    public void setGroupID(long groupID)
    {
        this.groupID = groupID;
    }

    public int getLoginCount()
    {
        return loginCount;
    }

    public void setLoginCount(int loginCount)
    {
        this.loginCount = loginCount;
    }

    /**
     * Reads the account at position i inside group groupId. Every field is set from the wrappers
     * even when errCode is nonzero, so a failed read leaves whatever values the wrappers held. On
     * success the bitmap and login count are loaded, and the returned code then comes from the
     * count query, not the account query.
     */
    public int load(SPDBManager spdbManager, long groupId, long i)
    {
        WLong accID = new WLong(), type = new WLong();
        WIcon icon = new WIcon();
        WString name = new WString(), url = new WString(), comment = new WString();
        WTimestamp tsCre = new WTimestamp(), tsMod = new WTimestamp();

        int errCode = spdbManager.spdb.AccApp_GetAccount(spdbManager.dbHandle, groupId, i, accID, name, url, type, icon,
                comment,tsCre, tsMod);

        setId(accID.getValue());
        setGroupID(groupId);
        setName(name.getValue());
        setUrl(url.getValue());
        setType(type.getValue());
        setIcon(icon.getValue());
        setComment(comment.getValue());
        setCreated(tsCre.getValue());
        setModified(tsMod.getValue());

        if (errCode == 0)
        {
            loadBitmap(spdbManager, icon.getValue());
            WLong recordsCount = new WLong();
            errCode = spdbManager.spdb.Acc_GetLoginCount(spdbManager.dbHandle, getId(), recordsCount);
            setLoginCount((int) recordsCount.getValue());
        }

        return errCode;
    }

    /**
     * Same as the index-based load, but looks the account up by id, so the group comes from the
     * store and the deleted timestamp is also filled.
     */
    public int load(SPDBManager spdbManager, long id)
    {
        WLong groupID = new WLong(), type = new WLong();
        WIcon icon = new WIcon();
        WString name = new WString(), url = new WString(), comment = new WString();
        WTimestamp tsCre = new WTimestamp(), tsMod = new WTimestamp(), tsDel = new WTimestamp();

        int errCode = spdbManager.spdb.AccApp_GetAccountById(spdbManager.dbHandle, id, groupID, name, url, type, icon,
                comment,tsCre, tsMod, tsDel);

        setId(id);
        setGroupID(groupID.getValue());
        setName(name.getValue());
        setUrl(url.getValue());
        setType(type.getValue());
        setIcon(icon.getValue());
        setComment(comment.getValue());
        setCreated(tsCre.getValue());
        setModified(tsMod.getValue());
        setDeleted(tsDel.getValue());

        if (errCode == 0)
        {
            loadBitmap(spdbManager, icon.getValue());
            WLong recordsCount = new WLong();
            errCode = spdbManager.spdb.Acc_GetLoginCount(spdbManager.dbHandle, getId(), recordsCount);
            setLoginCount((int) recordsCount.getValue());
        }

        return errCode;
    }

    /**
     * Equality is by id alone: two AccountApp objects with the same id are equal even if name, URL
     * or other fields differ, and objects of any other type are never equal.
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
        else if (o instanceof AccountApp)
        {
            AccountApp newGroup = (AccountApp) o;
            retVal = getId() == newGroup.getId(); // we don't care about name
        }
        else
        {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Returns the link part of the URL record, or an empty string when there is none. split with
     * limit -1 keeps trailing empty fields, so field positions stay fixed. When the first field is
     * 1, fields 1 and 2 are joined: "1,C:\Apps\,tool.exe,,,,,,," gives "C:\Apps\tool.exe". Any
     * other first field yields field 1 alone, so "3,example" gives "example", and a record with a
     * single field yields "".
     */
    public String getLink()
    {
        String retVal = "";
        int osType = -1;
        if (getUrl() != null)
        {
            String[] psImageLink = getUrl().split(",", -1);

            if (psImageLink.length > 0)
            {
                if (psImageLink[0].trim().equals("1"))
                {
                    osType = 1;
                }
            }

            switch (osType)
            {
                case 1:
                    if (psImageLink.length >= 3)
                        retVal = psImageLink[1] + psImageLink[2];
                    else if (psImageLink.length >= 2)
                        retVal = psImageLink[1];
                    break;
                default:
                    if (psImageLink.length >= 2)
                        retVal = psImageLink[1];
                    break;
            }
        }

        return retVal;
    }

    /**
     * Prefixes the given link with the 'other' OS type.
     *
     * @param psImageLink link to prefix
     * @return link in the SPDB url format
     */
    public static String getSPBDUrl(String psImageLink)
    {
        // For "abc" the result is "3,abc", which getLink reads back as "abc".
        return 3 + "," + psImageLink;
    }

    /**
     * Builds a URL record for psLink using the OS type taken from the current URL; psLink must not
     * be null. An empty current URL, or a first field that is not a whole number, gives type 3.
     */
    public String convertToSPBDUrl(String psLink)
    {
        // if no osType, then other
        String retVal;
        int osType = 3;
        String[] psImageLink = null;

        if (TextUtils.isEmpty(getUrl()) == false)
        {
            psImageLink = getUrl().split(",", -1);
        }

        if (psImageLink != null && psImageLink.length > 0)
        {
            // When the first field is not a whole number the 'other' type is kept.
            try
            {
                osType = Integer.valueOf(psImageLink[0].trim());
            }
            catch (NumberFormatException e)
            {
                osType = 3;
            }
        }

        if (osType == 3)
        {
            // other OS type or just other link just place link in icon 'as is'
            retVal = osType + "," + psLink;
        }
        else
        {
            // parsing to separate dirname/filename
            String[] linkSpl = psLink.split("\\\\");
            // always should have filename as last parameter
            // all others are starting path
            String filename = linkSpl[linkSpl.length - 1];
            // The split regex matches a single backslash, so dirname is everything before the last
            // part with its trailing backslash included; a link with no backslash has the whole
            // link as filename and an empty dirname.
            String dirname = psLink.substring(0, psLink.length() - filename.length());

            // Writes type, dirname and filename, then seven more commas, so the record ends in
            // empty fields: type 1 with "C:\Apps\tool.exe" gives "1,C:\Apps\,tool.exe,,,,,,,",
            // which getLink turns back into the joined path. Any other numeric type, such as 2,
            // also takes this branch, though getLink only joins the two fields for type 1.
            retVal = osType + "," + dirname + "," +
                    filename + "," + ",," +
                    "," + "," +
                    "," + ",";
        }

        return retVal;
    }
}
