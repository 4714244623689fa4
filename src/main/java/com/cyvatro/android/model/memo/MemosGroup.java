/*
 * Loads one memo group from the SPDB database layer by its parent group id and position. Two
 * groups with the same id count as equal.
 */
package com.cyvatro.android.model.memo;

import com.selvalix.spdb.iface.data.WIcon;
import com.selvalix.spdb.iface.data.WLong;
import com.selvalix.spdb.iface.data.WString;
import com.selvalix.spdb.iface.data.WTimestamp;
import com.cyvatro.android.SPDBManager;
import com.cyvatro.android.CyvaTroConstants;
import com.cyvatro.android.model.SPItemsGroup;

public class MemosGroup extends SPItemsGroup implements CyvaTroConstants {
    /**
     * Fields are filled from the outputs whatever the call returns. The icon bitmap and the memo
     * count are fetched only when the status is 0, so a failed read leaves the item count
     * unchanged. The status code is returned to the caller as is.
     */
    public int load(SPDBManager spdbManager, long parentGroupID, long index) {
        WLong id = new WLong();
        WIcon icon = new WIcon();
        WString name = new WString();
        WTimestamp created = new WTimestamp();
        WTimestamp modified = new WTimestamp();

        int ret = spdbManager.spdb.Memo_GetGroup(spdbManager.dbHandle, parentGroupID, index,
                id, icon, name, created, modified);

        setId(id.getValue());
        setParentGroupID(parentGroupID);
        setName(name.getValue());
        // Assigned straight to the inherited icon field instead of through a setter.
        this.icon = icon.getValue();
        setCreated(created.getValue());
        setModified(modified.getValue());

        if (ret == 0) {
            loadBitmap(spdbManager, icon.getValue());
            setItemsCount(spdbManager.getMemosCount(getId()));
        }

        return ret;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof MemosGroup))
            return false;
        MemosGroup other = (MemosGroup) obj;
        if (getId() != other.getId())
            return false;
        return true;
    }
}
