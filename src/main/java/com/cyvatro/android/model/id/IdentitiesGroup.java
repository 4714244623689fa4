package com.cyvatro.android.model.id;

import com.cyvatro.android.model.SPItemsGroup;

/**
 * The group of all identities, shown as one row of the main list.
 */
public class IdentitiesGroup extends SPItemsGroup {

	/**
	 * Groups are equal when both are identity groups with the same id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof IdentitiesGroup))
			return false;
		IdentitiesGroup other = (IdentitiesGroup) o;
		if (getId() != other.getId())
			return false;
		return true;
	}

}
