/*
 * Click callback for access points that adds a separate directions action.
 */
package com.pridevo.unifi.listener;

import com.pridevo.unifi.domain.AccessPoint;

public interface DirectionClickListener extends ItemClickListener<AccessPoint> {

    void onDirectionClicked(AccessPoint accessPoint);
}
