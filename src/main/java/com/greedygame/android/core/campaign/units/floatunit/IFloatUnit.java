package com.greedygame.android.core.campaign.units.floatunit;

/**
 * A float unit that can be shown and taken away.
 */
interface IFloatUnit {

    void fetchFloatUnit(String unitId);

    void show();

    void removeCurrentFloatUnit();

    void remove();
}
